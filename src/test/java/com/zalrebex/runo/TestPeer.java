package com.zalrebex.runo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other user of a test: a signalling client of the server stand-in on its own socket, speaking
 * the frames described at the top of standin.Server.
 */
public class TestPeer implements AutoCloseable {

    private static final ObjectMapper M = new ObjectMapper();

    public final String user;
    private final Socket socket;
    private final Writer out;
    private final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();

    public TestPeer(int signalPort, String user, String password) throws IOException {
        this.user = user;
        socket = new Socket("127.0.0.1", signalPort);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        send(M.createObjectNode().put("type", "login").put("username", user).put("password", password));
        if (!M.readTree(in.readLine()).path("ok").asBoolean()) {
            throw new IOException("peer sign-in refused");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    frames.add(M.readTree(line));
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(ObjectNode frame) throws IOException {
        out.write(M.writeValueAsString(frame) + "\n");
        out.flush();
    }

    /**
     * Sends frame {"type": type, "data": the JSON text of data}.
     */
    public void sendData(String type, ObjectNode data) throws IOException {
        send(M.createObjectNode().put("type", type).put("data", M.writeValueAsString(data)));
    }

    /** A chat message from this user, as the app sends one. */
    public ObjectNode message(String to, String msgId, String msgType, String msg) {
        return M.createObjectNode().put("msgId", msgId).put("from", user).put("to", to).put("baseType", "SINGLE_CHAT")
                .put("msgType", msgType).put("msg", msg).put("time", System.currentTimeMillis());
    }

    public void sendText(String to, String msgId, String text) throws IOException {
        sendData("msg", message(to, msgId, "TXT", text));
    }

    /** A file message of 8 bytes, report.txt, stored under user/msgId. */
    public void sendFile(String to, String msgId) throws IOException {
        sendData("msg", message(to, msgId, "FILE", "").put("fileSize", 8)
                .put("msgInfo", "{\"fileName\":\"report\",\"fileType\":\"txt\",\"fileSize\":8}")
                .put("fileRemotePath", user + "/" + msgId));
    }

    /**
     * The next event frame whose eventType (and instMessageType, when given) match, as the
     * parsed JSON of its message; frames before it are dropped.
     */
    public JsonNode await(String eventType, String instMessageType) throws Exception {
        JsonNode frame = next(f -> eventType.equals(f.path("eventType").asText())
                && (instMessageType == null || instMessageType.equals(f.path("instMessageType").asText())));
        if (frame == null) {
            throw new AssertionError("peer got no " + eventType + " " + instMessageType);
        }
        return M.readTree(frame.path("message").asText());
    }

    /**
     * The next call frame with this action (invite, ringing, answer, decline, hangup); frames
     * before it are dropped.
     */
    public JsonNode awaitCall(String action) throws Exception {
        JsonNode frame = next(f -> "call".equals(f.path("type").asText()) && action.equals(f.path("action").asText()));
        if (frame == null) {
            throw new AssertionError("peer got no call " + action);
        }
        return frame;
    }

    private JsonNode next(java.util.function.Predicate<JsonNode> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (JsonNode frame; (frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (wanted.test(frame)) {
                return frame;
            }
        }
        return null;
    }

    public static ObjectNode json() {
        return M.createObjectNode();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
