package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * Answers an incoming message with the user's auto-reply text (setting AUTO_REPLY_TEXT) while
 * auto reply is on.
 */
public class AutoReplyService {

    public static final String AUTO_REPLY_TEXT = "com.zalrebex.runo.AUTO_REPLY_TEXT";

    /**
     * Replies in the conversation that changed last, when its newest message is an incoming one.
     */
    public void sendAutoReply() {
        CoreEngine engine = CoreEngine.getInstance();
        String text = engine.getConfigurationService().getString(AUTO_REPLY_TEXT, "");
        Conversation conversation = engine.getConversationManager().getLastConversation();
        if (text.isEmpty() || conversation == null) {
            return;
        }
        ZangiMessage last = conversation.getLastMessage();
        if (last.getMsgId() != null && last.isIncoming()) {
            engine.getMessagingService().createTextMessage(conversation.getJid(), text, conversation.isGroup());
        }
    }
}
