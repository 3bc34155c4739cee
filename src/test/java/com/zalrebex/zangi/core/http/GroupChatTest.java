package com.zalrebex.zangi.core.http;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void aCreatedGroupReachesItsMember() throws Exception {
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        new AppDriver().signIn("15550001001", "alice-pw");
        try (TestPeer bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw")) {
            GroupChatInfo info = new GroupChatInfo("room1", "Friends");
            info.addMember(new GroupMember("15550001001", GroupMember.GroupMemberType.GROUP_OWNER));
            info.addMember(new GroupMember("15550001002", GroupMember.GroupMemberType.GROUP_USER));
            Conversation group = new Conversation();
            group.setJid("room1");
            group.setGroupInfo(info);
            CoreEngine.getInstance().getMessagingService().createGroup(group);

            JsonNode atBob = bob.await("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLChatGroup_INFO");
            assertEquals("room1", atBob.path("roomUid").asText());
            assertEquals("Friends", atBob.path("title").asText());
        } finally {
            server.stop();
        }
    }
}
