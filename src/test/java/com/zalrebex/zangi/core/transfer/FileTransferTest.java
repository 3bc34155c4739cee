package com.zalrebex.zangi.core.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Server;

/**
 * Message files through TransferProvider / FileTransferStore and the server stand-in's S3 storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private Server server;
    private TestPeer bob;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
    }

    private URL object(String key) throws Exception {
        return new URL("http://127.0.0.1:" + server.httpPort() + "/runofiletransfer/" + key);
    }

    private ZangiMessage sendFile(String body) throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        ZangiMessage m = MessagingService.createFileMessage(file.getPath(), "", "15550001002", false, "");
        CoreEngine.getInstance().getMessagingService().sendFile(m);
        return m;
    }

    @Test
    public void filesGoUpBeforeTheirMessageComeDownOnArrivalAndACancelledUploadFailsUntilRetried() throws Exception {
        ConversationManager store = CoreEngine.getInstance().getConversationManager();

        // Upload: the message goes out once its object is stored; the peer fetches it over HTTP.
        ZangiMessage sent = sendFile("file body");
        assertTrue(driver.waitFor(() -> store.getMessageById(sent.getMsgId()).getMsgStatus() >= -1, 20000));
        JsonNode atBob = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals("FILE", atBob.path("msgType").asText());
        try (InputStream in = object(atBob.path("fileRemotePath").asText()).openStream()) {
            assertEquals("file body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Download: the peer stores its file, then sends the message; the file lands in the app.
        HttpURLConnection put = (HttpURLConnection) object("15550001002/msgIdFromBob1").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("from bob".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
        bob.sendData("msg", TestPeer.json().put("msgId", "msgIdFromBob1").put("from", "15550001002").put("to", "15550001001")
                .put("baseType", "SINGLE_CHAT").put("msgType", "FILE").put("msg", "")
                .put("msgInfo", "{\"fileName\":\"report\",\"fileType\":\"txt\",\"fileSize\":8}").put("fileSize", 8)
                .put("fileRemotePath", "15550001002/msgIdFromBob1").put("time", System.currentTimeMillis()));
        assertTrue(driver.waitFor(() -> store.getMessageById("msgIdFromBob1") != null
                && store.getMessageById("msgIdFromBob1").getMsgStatus() == 2, 20000));
        File got = new File(store.getMessageById("msgIdFromBob1").getFilePath());
        assertEquals("report.txt", got.getName());
        assertEquals("from bob", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        // Cancel: an upload cancelled before it ran ends as a failed file message (-5, retry) and
        // stays so while the transfer service runs; its retry reaches the peer.
        ZangiMessage cancelled = sendFile("never sent");
        // The transfer id comes on the relay's thread; the transfer service has not run it yet.
        for (int i = 0; i < 250 && store.getMessageById(cancelled.getMsgId()).getFileTransferId() <= 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(CoreEngine.getInstance().getMessagingService().cancelFileTransfer(cancelled.getMsgId()));
        assertTrue(driver.waitFor(() -> store.getMessageById(cancelled.getMsgId()).getMsgStatus() == -5, 20000));
        assertFalse(driver.waitFor(() -> store.getMessageById(cancelled.getMsgId()).getMsgStatus() != -5, 2000));
        CoreEngine.getInstance().getMessagingService().uploadMessageFile(store.getMessageById(cancelled.getMsgId()));
        assertTrue(driver.waitFor(() -> store.getMessageById(cancelled.getMsgId()).getMsgStatus() >= -1, 20000));
        JsonNode retried = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals(cancelled.getMsgId(), retried.path("msgId").asText());
        try (InputStream in = object(retried.path("fileRemotePath").asText()).openStream()) {
            assertEquals("never sent", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
