package com.zalrebex.zangi.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private Server server;
    private TestPeer bob;
    private final AppDriver driver = new AppDriver();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.zalrebex.runo.INST_MESSAGES_RECEIVED");
        ZangiApplication.getContext().registerReceiver(receiver, filter);
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
    }

    private boolean got(String action, String extra) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction()) && (extra == null || intent.hasExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textsTravelBothWaysWithServerDeliveryAndSeenReceipts() throws Exception {
        MessagingService messaging = CoreEngine.getInstance().getMessagingService();
        ConversationManager store = CoreEngine.getInstance().getConversationManager();
        String msgId = messaging.createTextMessage("15550001002", "hello bob", false).getMsgId();

        JsonNode atBob = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals("hello bob", atBob.path("msg").asText());
        assertEquals("15550001001", atBob.path("from").asText());
        assertTrue(driver.waitFor(() -> store.getMessageById(msgId).getMsgStatus() == 1, 5000));

        bob.sendData("delivered", TestPeer.json().put("msgId", msgId).put("from", "15550001001"));
        assertTrue(driver.waitFor(() -> store.getMessageById(msgId).getMsgStatus() == 2, 5000));
        bob.sendData("seen", TestPeer.json().put("msgId", msgId).put("from", "15550001001"));
        assertTrue(driver.waitFor(() -> store.getMessageById(msgId).isSeen(), 5000));

        bob.sendText("15550001001", "msgIdFromBob1", "hi alice");
        assertTrue(driver.waitFor(() -> got("com.zalrebex.runo.XMPP_MESSAGES_RECEIVED", "message"), 5000));
        ZangiMessage stored = store.getMessageById("msgIdFromBob1");
        assertEquals("hi alice", stored.getMsg());
        assertEquals("15550001001", bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED", null).path("from").asText());

        messaging.setCurrentJid("15550001002");
        bob.send(TestPeer.json().put("type", "typing").put("typing", true).put("data", "{\"to\":\"15550001001\"}"));
        assertTrue(driver.waitFor(() -> got("com.zalrebex.runo.INST_MESSAGES_RECEIVED", "com.zalrebex.runo.typing"), 5000));
        messaging.requestUserStatus("15550001002");
        assertTrue(driver.waitFor(() -> got("com.zalrebex.runo.INST_MESSAGES_RECEIVED", "com.zalrebex.runo.INST_MESSAGE_OBJECT"), 5000));
    }
}
