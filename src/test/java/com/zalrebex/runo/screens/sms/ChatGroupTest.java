/*
 * Covers group chats end to end. A group created by bob reaches the chat list with its avatar
 * stored byte for byte. A group created locally is announced to bob and then opened to check its
 * title, member count, sending, receiving, a sticker and the message info screen. The last part
 * uses the search action: search by date selects today's messages and search by member selects
 * that member's message. The room ids and member roles set up here are what the later assertions
 * count and match.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest extends ChatTabScenario {

    @Test
    public void aGroupChatShowsItsTitleMembersAndMessagesAndSearchesByDateAndMember() throws Exception {
        // A group that a peer makes shows in the chat list before its first message; its picture,
        // told of by the group's info and by the change-avatar message, is stored as it is.
        byte[] picture = "group picture".getBytes();
        // The avatar is stored under the path it is fetched from before either message points the
        // app at it.
        put("runogroupfiletransfer", "room2/profile/avatar", picture);
        GroupChatInfo picnic = new GroupChatInfo("room2", "Picnic");
        picnic.addMember(new GroupMember("15550001002", GroupMember.GroupMemberType.GROUP_OWNER));
        picnic.addMember(new GroupMember("15550001001", GroupMember.GroupMemberType.GROUP_USER));
        // Sent as a create operation whose data is picnic's JSON string; bob is the owner and the
        // user a plain member.
        bob.send(TestPeer.json().put("type", "group").put("op", "create")
                .put("data", ZangiGroupChatJson.toJsonString(GroupChatInfo.toJson(picnic))));
        bob.sendData("msg", bob.message("room2", "msgIdBobAvatar", "CHANGE_AVATAR", "")
                .put("baseType", "GROUP_CHAT").put("msgInfo", "15550001002"));
        // The group must be the only row, titled Picnic, although no text has been exchanged in it
        // yet.
        assertTrue(driver.waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("Picnic"), 5000));
        File stored = new File(FilePaths.GROUP_PROFILE_DIR + "room2/avatar.png");
        // A matching length alone is not enough: after a further 1 s pause the full bytes are
        // compared, so the file must still hold exactly the fetched bytes once later writes have
        // had time to land.
        assertTrue(driver.waitFor(() -> stored.length() == picture.length, 10000));
        driver.waitFor(() -> false, 1000);
        assertArrayEquals(picture, Files.readAllBytes(stored.toPath()));

        GroupChatInfo info = new GroupChatInfo("room1", "Friends");
        info.addMember(new GroupMember("15550001001", GroupMember.GroupMemberType.GROUP_OWNER));
        info.addMember(new GroupMember("15550001002", GroupMember.GroupMemberType.GROUP_USER));
        Conversation group = new Conversation();
        group.setJid("room1");
        group.setGroupInfo(info);
        // Created through the messaging service rather than by a peer; bob must then receive a
        // group info event carrying the title.
        CoreEngine.getInstance().getMessagingService().createGroup(group);
        assertEquals("Friends", bob.await("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLChatGroup_INFO").path("title").asText());

        ChatScreen chat = new ChatScreen(driver, openChat("room1"));
        TextView title = chat.activity.getSupportActionBar().getCustomView().findViewById(R.id.chat_title);
        assertTrue(driver.waitFor(() -> "Friends".equals(title.getText().toString()), 5000));
        // Two members give the status "2 " followed by the localized members word.
        assertEquals("2 " + chat.activity.getString(R.string.members_lowercase_text), chat.status());
        assertEquals(View.VISIBLE, chat.activity.findViewById(R.id.message_sending_layout).getVisibility());

        chat.send("hello friends");
        JsonNode atBob = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals("hello friends", atBob.path("msg").asText());
        // A group message reaches members with from set to the sender's number and the room id
        // joined by a slash.
        assertEquals("15550001001/room1", atBob.path("from").asText());
        bob.sendData("msg", bob.message("room1", "msgIdBob1", "TXT", "hi group").put("baseType", "GROUP_CHAT"));
        assertTrue(driver.waitFor(() -> chat.row("hi group") != null, 5000));
        bob.sendData("msg", bob.message("room1", "msgIdBobSticker", "STICKER", "").put("baseType", "GROUP_CHAT").put("msgInfo", "1000_1"));
        // Only the stored message is awaited here; its row is checked later, during the date
        // search.
        assertTrue(driver.waitFor(() -> store.getMessageById("msgIdBobSticker") != null, 5000));
        assertTrue(chat.waitIcon("hello friends", R.drawable.status_sent));
        chat.choose("hello friends", R.string.msg_status_info);
        assertTrue(driver.waitFor(() -> driver.top() != chat.activity, 5000));
        driver.top().finish();
        // Closing the info screen returns to the chat, which the search steps below work in.
        driver.follow();

        // The search item lives in the menu of the first Toolbar found in the chat's view tree.
        Menu menu = ((Toolbar) views(chat.activity.getWindow().getDecorView(), 0, Toolbar.class).get(0)).getMenu();
        MenuItem search = menu.findItem(R.id.conversation_search);
        search.expandActionView();
        driver.follow();
        chat.activity.findViewById(R.id.search_by_date).performClick();
        driver.follow();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Calendar today = Calendar.getInstance();
        // Calendar months count from 0, so month index 2 becomes 3 in the label, and no field is
        // zero padded.
        String label = "From: " + today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.DAY_OF_MONTH);
        SearchView searchView = (SearchView) search.getActionView();
        assertTrue(driver.waitFor(() -> label.equals(searchView.getQuery().toString()), 5000));
        // After the date search, the selected list item must be the user's own text.
        assertEquals("hello friends", ((ZangiMessage) chat.list().getSelectedItem()).getMsg());
        // Rows of the searched day stand out, the sticker's as the texts'.
        assertEquals(1f, row("msgIdBobSticker").getAlpha(), 0f);

        chat.activity.findViewById(R.id.search_by_contact).performClick();
        android.widget.ListView members = chat.activity.findViewById(R.id.contact_filter_list_view);
        // Two entries, one per group member.
        assertTrue(driver.waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2, 5000));
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            // Adapter items are pairs whose second value is the number with a leading plus; only
            // bob's entry is clicked.
            if ("+15550001002".equals(((android.util.Pair<?, ?>) members.getAdapter().getItem(i)).second)) {
                members.performItemClick(null, i, i);
            }
        }
        // Filtering by bob must select his text message in the list.
        assertTrue(driver.waitFor(() -> chat.list().getSelectedItem() instanceof ZangiMessage
                && "hi group".equals(((ZangiMessage) chat.list().getSelectedItem()).getMsg()), 5000));
    }
}
