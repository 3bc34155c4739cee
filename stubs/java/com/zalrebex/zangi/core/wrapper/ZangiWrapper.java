package com.zalrebex.zangi.core.wrapper;

/*
 * STAND-IN for the native core (libzangicore.so), which can't be had. Plain Java, all static: one signalling
 * connection to the server stand-in (standin.Server, stubs/server), TCP with one UTF-8 JSON object per line; the frame
 * protocol is described at the top of stubs/server/java/standin/Server.java. Incoming events go to the
 * MessageEventListener (on one event thread, in order), HTTP-over-signalling replies to the HttpRequestCallback and
 * call frames to the CallListener. Frames sent while not signed in are dropped (the app resends on its own).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ZangiWrapper {
    /** Call signalling from the peer: action is invite, ringing, answer, decline, hangup, nocredit or missed. */
    public interface CallListener {
        void onCallEvent(String action, String callId, String peer);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Object LOCK = new Object();
    private static volatile HttpRequestCallback requestCallback;
    private static volatile MessageEventListener msgListener;
    private static volatile CallListener callListener;
    private static volatile Runnable onDisconnected;
    private static Socket socket;
    private static Writer out;
    private static volatile boolean registered;
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ZangiWrapper-events");
        t.setDaemon(true);
        return t;
    });

    private ZangiWrapper() {
    }

    /** Nothing to set up: the stand-in keeps no files under the app's path. */
    public static void init(String path, Object ref) {
    }

    public static void setRequestCallBack(HttpRequestCallback cb) {
        requestCallback = cb;
    }

    public static void setMsgCallBack(MessageEventListener l) {
        msgListener = l;
    }

    public static void setCallCallBack(CallListener l) {
        callListener = l;
    }

    public static void setConnectionCallBack(Runnable r) {
        onDisconnected = r;
    }

    /** Connects and signs in, waiting up to 10 s: 0 = signed in, 1 = refused, 2 = cannot connect. */
    public static int register(String host, int port, String username, String password) {
        unregister();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 10000);
            s.setSoTimeout(10000);
            Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            ObjectNode login = MAPPER.createObjectNode().put("type", "login").put("username", username).put("password", password);
            w.write(MAPPER.writeValueAsString(login) + "\n");
            w.flush();
            String line = in.readLine();
            JsonNode reply = line == null ? null : MAPPER.readTree(line);
            if (reply == null || !reply.path("ok").asBoolean()) {
                s.close();
                return line == null ? 2 : 1;
            }
            s.setSoTimeout(0);
            synchronized (LOCK) {
                socket = s;
                out = w;
                registered = true;
            }
            Thread t = new Thread(() -> readLoop(s, in), "ZangiWrapper-reader");
            t.setDaemon(true);
            t.start();
            return 0;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return 2;
        }
    }

    /** Closes the connection without calling the disconnection callback. */
    public static void unregister() {
        synchronized (LOCK) {
            registered = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            out = null;
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    private static void readLoop(Socket s, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    dispatch(MAPPER.readTree(line));
                } catch (Exception e) {
                    System.err.println("ZangiWrapper: bad frame " + line + ": " + e);
                }
            }
        } catch (IOException ignored) {
        }
        boolean lost;
        synchronized (LOCK) {
            lost = socket == s;
            if (lost) {
                registered = false;
                socket = null;
                out = null;
            }
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        Runnable r = onDisconnected;
        if (lost && r != null) {
            r.run();
        }
    }

    private static void dispatch(JsonNode frame) {
        switch (frame.path("type").asText()) {
            case "event": {
                RtmpEventType type = RtmpEventType.valueOf(frame.path("eventType").asText());
                JsonNode inst = frame.get("instMessageType");
                InstMessageType it = inst == null || inst.isNull() ? null : InstMessageType.valueOf(inst.asText());
                final MessageEvent e = new MessageEvent(type, it, frame.path("message").asText(), null);
                final MessageEventListener l = msgListener;
                if (l != null) {
                    EVENTS.execute(() -> l.onMessageEvent(e));
                }
                break;
            }
            case "http": {
                HttpRequestCallback cb = requestCallback;
                if (cb != null) {
                    cb.onHttpResponse(frame.path("id").asText(), frame.path("body").asText());
                }
                break;
            }
            case "call": {
                CallListener l = callListener;
                if (l != null) {
                    l.onCallEvent(frame.path("action").asText(), frame.path("callId").asText(), frame.path("from").asText());
                }
                break;
            }
            default:
                break;
        }
    }

    /** Writes one frame; false (frame dropped) when not signed in. */
    private static boolean send(ObjectNode frame) {
        synchronized (LOCK) {
            if (!registered || out == null) {
                return false;
            }
            try {
                out.write(MAPPER.writeValueAsString(frame) + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static ObjectNode frame(String type, String data) {
        ObjectNode f = MAPPER.createObjectNode().put("type", type);
        if (data != null) {
            f.put("data", data);
        }
        return f;
    }

    public static void httpRequest(String id, String url, String json) {
        send(MAPPER.createObjectNode().put("type", "http").put("id", id).put("url", url).put("body", json));
    }

    /** Nothing to do: the server forgets an event once it is written to the connection. */
    public static void messageProcessEnd(String msgId) {
    }

    public static void sendMessage(byte[] utf8Json, Object ref) {
        if (utf8Json != null) {
            send(frame("msg", new String(utf8Json, StandardCharsets.UTF_8)));
        }
    }

    public static void sendDeliveryMessage(String json) {
        send(frame("delivered", json));
    }

    /** 1 if sent, 0 if not signed in. */
    public static int sendMessageSeen(String json) {
        return send(frame("seen", json)) ? 1 : 0;
    }

    public static void sendUserStatus(String json) {
        send(frame("status", json));
    }

    public static void requestUserStatus(String json) {
        send(frame("requestStatus", json));
    }

    public static void sendTyping(String json, boolean typing) {
        send(frame("typing", json).put("typing", typing));
    }

    private static void group(String op, String json) {
        send(frame("group", json).put("op", op));
    }

    public static void sendChatGroupINFO(String json) {
        group("info", json);
    }

    public static void sendCreateGroup(String json) {
        group("create", json);
    }

    public static void sendLeaveFromGroup(String json) {
        group("leave", json);
    }

    public static void sendInviteMembersToJoinGroup(String json) {
        group("invite", json);
    }

    public static void sendChangeGroupName(String json) {
        group("rename", json);
    }

    private static void call(String action, String callId, String to, boolean callOut) {
        ObjectNode f = MAPPER.createObjectNode().put("type", "call").put("action", action).put("callId", callId);
        if (to != null) {
            f.put("to", to).put("callOut", callOut);
        }
        send(f);
    }

    public static void makeCall(String callId, String to, boolean callOut) {
        call("invite", callId, to, callOut);
    }

    public static void sendRinging(String callId) {
        call("ringing", callId, null, false);
    }

    public static void answerCall(String callId) {
        call("answer", callId, null, false);
    }

    public static void declineCall(String callId) {
        call("decline", callId, null, false);
    }

    public static void hangupCall(String callId) {
        call("hangup", callId, null, false);
    }
}
