/*
 * Walks one signed-in session through several chat-screen behaviours in a row, each section
 * starting from the chat list the previous one left. It covers an unsent draft with the background
 * and font size picked in Settings, the storage-full warning on an incoming file, the personal
 * chat's fixed status, the service account's chat without a sending bar, and a text to a number
 * with no account that is offered as SMS. It uses the driver, peers and message store inherited
 * from ChatTabScenario. Each section closes its chat with back and waits until no
 * ConversationActivity remains before the next one opens a chat.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.screens.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatDraftPersonalTest extends ChatTabScenario {

    @Test
    public void backgroundAndFontSizeDraftStaysWithItsChatStorageWarningPersonalSystemAndSmsChats() throws Exception {
        ChatScreen chat = new ChatScreen(driver, "15550001002");
        android.graphics.Bitmap background = com.zalrebex.runo.ZangiMainApplication.getDefaultBackground();
        // The background may be set after the screen opens, so a BitmapDrawable is awaited first;
        // it must then hold the very Bitmap the application returns as its default.
        assertTrue(driver.waitFor(() -> ((android.widget.ImageView) chat.activity.findViewById(R.id.background_image)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable, 5000));
        assertEquals(background, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) chat.activity
                .findViewById(R.id.background_image)).getDrawable()).getBitmap());
        chat.send("hi");
        assertTrue(driver.waitFor(() -> chat.row("hi") != null, 5000));
        // Text size of a sent row at the default scale, kept for comparison once the large size is
        // picked.
        float normalSize = ((TextView) chat.row("hi").findViewById(R.id.outgoing_message)).getTextSize();
        // Text left in the input when the chat is closed with back is the draft that must reappear
        // when the same chat is opened again.
        chat.input().setText("half a thought");
        chat.activity.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));

        // More > Settings: a picture picked as the chat background and the large font size.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real 37 by 23 JPEG, so the picked background can later be recognised by its width of
        // 37.
        java.io.File picture = java.io.File.createTempFile("beach", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(37, 23, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // driver.device answers each request sent outside the app with an Intent carrying this
        // file's URI, so the picker opened below returns the JPEG.
        driver.device = intent -> new Intent().setData(android.net.Uri.fromFile(picture));
        android.app.Activity settings = openFromMore(driver, 0);
        settings.findViewById(R.id.chat_background).performClick();
        driver.follow();
        // The last outside intent must be a content picker, which shows that the background row
        // asks the system for a file.
        assertEquals(Intent.ACTION_GET_CONTENT, driver.outside.get(driver.outside.size() - 1).getAction());
        settings.findViewById(R.id.font_scale_size).performClick();
        driver.follow();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        settings.finish();
        home().findViewById(R.id.home_tab_chats).performClick();
        driver.follow();
        // The new picture is read back through the application default; a width of 37 means the
        // JPEG above has replaced it.
        assertTrue(driver.waitFor(() -> ZangiMainApplication.getDefaultBackground().getWidth() == 37, 5000));

        ChatScreen again = new ChatScreen(driver, "15550001002");
        assertTrue(driver.waitFor(() -> "half a thought".equals(again.input().getText().toString()), 5000));
        assertEquals(37, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) again.activity
                .findViewById(R.id.background_image)).getDrawable()).getBitmap().getWidth());
        assertTrue(driver.waitFor(() -> again.row("hi") != null, 5000));
        // Compared only as greater than, so any size above the default passes.
        assertTrue(((TextView) again.row("hi").findViewById(R.id.outgoing_message)).getTextSize() > normalSize);

        // A file from bob with no free storage: the storage-full warning, and the download stops.
        java.nio.file.Path storage = android.os.Environment.getExternalStorageDirectory().toPath();
        // External storage is redirected to a child folder named none, which the test never
        // creates, so the incoming file has nowhere to go.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.resolve("none"));
        put("runofiletransfer", "15550001002/msgIdFull", "from bob".getBytes());
        bob.sendFile(ME, "msgIdFull");
        String full = again.activity.getString(R.string.full_memory_text);
        assertTrue(driver.waitFor(() -> full.equals(dialogText()), 10000));
        assertTrue(driver.waitFor(() -> store.getMessageById("msgIdFull").getMsgStatus() == -5, 5000));
        // The real storage directory is put back right after the failure is seen, so later
        // sections can write to it again.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowDialog.getLatestDialog().dismiss();
        again.activity.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));

        ChatScreen self = new ChatScreen(driver, "15550001001");
        String personal = self.activity.getString(R.string.personal_chat_status);
        assertTrue(driver.waitFor(() -> personal.equals(self.status()), 5000));
        self.send("note to self");
        assertTrue(driver.waitFor(() -> self.row("note to self") != null, 5000));
        // A condition that is never true turns waitFor into a 1.5 s pause; the status is then
        // checked again, so sending must not replace the personal-chat text.
        driver.waitFor(() -> false, 1500);
        assertEquals(personal, self.status());
        self.activity.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));

        // The chat with the app's service account, "runo", when it has written.
        com.zalrebex.zangi.core.model.sms.Conversation runo = new com.zalrebex.zangi.core.model.sms.Conversation();
        runo.setJid("runo");
        // Added straight to the store, so openChat finds the chat without any message traffic.
        store.addConversation(runo);
        ChatScreen system = new ChatScreen(driver, openChat("runo"));
        // GONE rather than INVISIBLE: the whole sending bar is removed, so no reply can be written
        // in this chat.
        assertTrue(driver.waitFor(() -> system.activity.findViewById(R.id.message_sending_layout).getVisibility() == View.GONE, 5000));
        system.activity.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));

        // A number without an account: the server says so and the text goes out as an SMS.
        java.util.List<Intent> smsSent = new java.util.ArrayList<>();
        // Collects each delivery broadcast; a non-empty list is the only sign checked that the SMS
        // went out.
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                smsSent.add(intent);
            }
        }, new android.content.IntentFilter("com.zalrebex.runo.XMPP_MESSAGE_IS_DELIVERED"));
        ChatScreen nonUser = new ChatScreen(driver, "15550002000");
        nonUser.send("hello dave");
        String offer = nonUser.activity.getString(R.string.send_GSM_message);
        assertTrue(driver.waitFor(() -> offer.equals(dialogText()), 5000));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> !smsSent.isEmpty(), 5000));
    }
}
