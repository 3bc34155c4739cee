package com.zalrebex.runo.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * Starts a call or a chat with a number.
 */
public class ChatLauncher {

    private static boolean callScreenVisible;

    /**
     * Whether the call screen is up; callNumber shows it only when it is not.
     */
    public static void setCallScreenVisible(boolean visible) {
        callScreenVisible = visible;
    }

    /**
     * Calls the number ("+" and E.164 digits). When the call screen is not up, the screen is shown
     * and places the call itself, so that it sees every event of the call.
     */
    public static void callNumber(Activity activity, String number) {
        if (!callScreenVisible) {
            callScreenVisible = true;
            Bundle bundle = new Bundle();
            bundle.putString(CallingFragmentActivity.EXTRA_CALL_NUMBER, number);
            ((RunoEngine) RunoEngine.getInstance()).getNavigator().showCallScreen(bundle);
        } else {
            CoreEngine.getInstance().getCallService().makeCall(number);
        }
    }

    /**
     * Makes a conversation with the number current and opens the chat screen on it. The extra is
     * not used.
     */
    public static void openChat(Activity activity, String number, Object extra) {
        Conversation conversation = new Conversation();
        conversation.setNumber(number);
        conversation.setActive(true);
        CoreEngine.getInstance().getMessagingService().setCurrentConversation(conversation);
        ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragment(ConversationFragment.class);
    }
}
