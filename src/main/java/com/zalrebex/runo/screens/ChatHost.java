package com.zalrebex.runo.screens;

import com.zalrebex.runo.screens.sms.ConversationFragment;

/**
 * An activity that shows a chat; its panels write into the chat's message input.
 */
public interface ChatHost {
    ConversationFragment getChatFragment();
}
