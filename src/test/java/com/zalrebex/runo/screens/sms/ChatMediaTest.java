package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.extended.SmileSpan;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;

import standin.Server;

/**
 * The chat screen's media jobs, from alice's chat with bob: a smile, a voice message, a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    private Server server;
    private TestPeer bob;
    private final AppDriver driver = new AppDriver();

    /** The chat screen takes a peer only by phone number, so both users here are numbers. */
    private static final String ME = "37400000001", PEER = "37400000002";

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

    private String fetch(String key) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + "/runofiletransfer/" + key).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The next chat message that reaches bob, while the app runs (uploads go before messages). */
    private JsonNode atBob() throws Exception {
        FutureTask<JsonNode> next = new FutureTask<>(() -> bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null));
        new Thread(next).start();
        driver.waitFor(next::isDone, 15000);
        return next.get();
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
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

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void smileVoiceAndFileReachThePeer() throws Exception {
        MessagingService messaging = CoreEngine.getInstance().getMessagingService();
        ConversationManager store = CoreEngine.getInstance().getConversationManager();
        bob.sendText(ME, "msgIdFromBob0", "hi");
        assertTrue(driver.waitFor(() -> store.getConversationByJid(PEER) != null, 10000));
        messaging.setCurrentConversation(store.getConversationByJid(PEER));
        ((RunoEngine) RunoEngine.getInstance()).getImageCache().showFragment(ConversationFragment.class);
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) != null, 10000));
        ConversationActivity chat = driver.find(ConversationActivity.class);
        ConversationFragment screen = chat.getChatFragment();

        // Smile: the panel's grid puts an image span for ":)" into the input; it goes as text.
        chat.findViewById(R.id.emotions_button).performClick();
        assertTrue(driver.waitFor(() -> fragment(chat.getSupportFragmentManager(), SmileGridScreen.class) != null
                && ((RecyclerView) fragment(chat.getSupportFragmentManager(), SmileGridScreen.class).getView()).getChildCount() > 0, 10000));
        ((RecyclerView) fragment(chat.getSupportFragmentManager(), SmileGridScreen.class).getView()).getChildAt(0).performClick();
        assertEquals(":)", screen.messageInput.getText().toString());
        assertEquals(1, screen.messageInput.getText().getSpans(0, 2, SmileSpan.class).length);
        chat.findViewById(R.id.send_button).performClick();
        assertEquals(":)", atBob().path("msg").asText());

        // Voice: press and hold records; the host's recorder writes nothing, so the test puts the
        // recording (2 s) where the recorder was told to write it, then releases.
        View voice = chat.findViewById(R.id.send_voice);
        touch(voice, MotionEvent.ACTION_DOWN);
        assertTrue(driver.waitFor(() -> ConversationFragment.getVoiceRecorder().getRecordPath() != null, 5000));
        String recording = ConversationFragment.getVoiceRecorder().getRecordPath();
        Files.write(new File(recording).toPath(), "voice bytes".getBytes(StandardCharsets.UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(recording, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        touch(voice, MotionEvent.ACTION_UP);
        JsonNode sentVoice = atBob();
        assertEquals("VOICE", sentVoice.path("msgType").asText());
        assertEquals("2", sentVoice.path("msgInfo").asText());
        assertEquals("voice bytes", fetch(sentVoice.path("fileRemotePath").asText()));

        // File: the file row of the transfer sheet opens the picker on the Download folder.
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Files.write(new File(download, "notes.txt").toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.transfer_functional).performClick();
        driver.follow();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView rows = find((ViewGroup) sheet.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(driver.waitFor(() -> driver.find(ZangiFileGalleryActivity.class) != null, 5000));
        ListView files = find((ViewGroup) driver.find(ZangiFileGalleryActivity.class).getWindow().getDecorView(), ListView.class);
        driver.follow();
        files.performItemClick(files.getChildAt(0), 0, 0);
        JsonNode sentFile = atBob();
        assertEquals("FILE", sentFile.path("msgType").asText());
        assertEquals("my notes", fetch(sentFile.path("fileRemotePath").asText()));
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
