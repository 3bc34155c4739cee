/*
 * Shows one message, looked up by the id in the intent extra, together with its chat's name, a
 * reply box and an open button. show runs on creation and again on each new intent, so a newer
 * message replaces the one on screen. show also sets isQuickChatOpened and stores the message's
 * chat jid under AppConfig.currentJidFromQuickChat; onDestroy resets the flag and clears the jid.
 * A reply is sent as a text message to the same chat, marked as a group message when the original
 * was one, and then the popup closes.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * The popup that shows a message received while the app is in the background, with a reply box
 * and a button that opens the chat.
 */
public class QuickChatActivity extends AppCompatActivity {

    /**
     * Static, so other code can read it without a reference to the activity. It is true from the
     * first shown message until onDestroy.
     */
    public static boolean isQuickChatOpened;

    private ZangiMessage message;
    private EditText replyInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_chat);
        replyInput = (EditText) findViewById(R.id.quick_chat_input);
        findViewById(R.id.quick_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = replyInput.getText().toString().trim();
                // A blank or all-space reply does nothing and leaves the popup open.
                if (message != null && !text.isEmpty()) {
                    CoreEngine.getInstance().getMessagingService().createTextMessage(message.getChat(), text, message.isGroup());
                    finish();
                }
            }
        });
        findViewById(R.id.quick_chat_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message != null) {
                    CoreEngine.getInstance().getMessagingService().setCurrentConversation(
                            CoreEngine.getInstance().getConversationManager().getConversationByJid(message.getChat()));
                    ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragment(ConversationFragment.class);
                }
                // The popup is finished even when no message is held, so the open button always
                // closes it.
                finish();
            }
        });
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        message = CoreEngine.getInstance().getConversationManager().getMessageById(intent.getStringExtra("com.zalrebex.runo.QUICK_SMS_VALUE"));
        // An unknown or missing id closes the popup at once, before the flag or the stored jid are
        // touched.
        if (message == null) {
            finish();
            return;
        }
        isQuickChatOpened = true;
        CoreEngine.getInstance().getConfigurationService().putString(AppConfig.currentJidFromQuickChat, message.getChat(), true);
        // The chat's name as the chat list shows it: contact, group title, else profile name or number.
        Conversation chat = DateUtils.formatConversation(CoreEngine.getInstance().getConversationManager().getConversationByJid(message.getChat()));
        ((TextView) findViewById(R.id.quick_chat_name)).setText(chat.isGroup() || chat.getContact() != null ? chat.getDisplayName()
                : ContactNameUtils.getDisplayName(CoreEngine.getInstance().getProfileService().getCachedProfile(chat.getPhoneNumber()), chat.getPhoneNumber()));
        ((TextView) findViewById(R.id.quick_chat_text)).setText(message.getMsg());
    }

    @Override
    protected void onDestroy() {
        isQuickChatOpened = false;
        // The jid is cleared by storing an empty string, not by removing the key.
        CoreEngine.getInstance().getConfigurationService().putString(AppConfig.currentJidFromQuickChat, "", true);
        super.onDestroy();
    }
}
