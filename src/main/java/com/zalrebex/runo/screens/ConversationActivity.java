/*
 * Hosts the chat screen and links the activity with ConversationFragment: the fragment receives
 * ActivityCallbacks to set the title and status line and to get the selection bar, and returns a
 * ChatScreenListener that the activity asks first on back presses. The fragment is found by tag
 * after recreation so only one is ever added, and each onCreate hands it fresh callbacks. A new
 * intent makes the fragment reload the messaging service's current conversation.
 */
package com.zalrebex.runo.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * Hosts the chat screen. The action bar shows the chat's title and status line; tapping it opens
 * the contact's info. The selection bar of the message list lies over the top of the screen and is
 * shown by the list while messages are selected.
 */
public class ConversationActivity extends AppCompatActivity implements ChatHost {

    /**
     * Lets onCreate find the fragment restored after recreation instead of adding a second one.
     */
    private static final String FRAGMENT_TAG = "CONVERSATION_FRAGMENT";
    /**
     * Cleared in onDestroy only when it still points at this activity, so a newer instance keeps
     * its reference.
     */
    private static ConversationActivity instance;

    private ConversationFragment chatFragment;
    private ChatScreenListener chatScreenListener;
    private View headerView;
    private TextView titleText;
    private TextView statusText;
    /**
     * The status shown before typing started, restored by ChatStatus.PREV.
     */
    private CharSequence previousStatus = "";

    private final ActivityCallbacks activityCallbacks = new ActivityCallbacks() {
        @Override
        public void setStatus(ConversationFragment.ChatStatus status, long lastActivity) {
            // Lasting statuses go through showStatus, which also stores the text; TYPING writes to
            // the view only, so PREV can restore it. ONLINE shows and stores the online text,
            // TYPING shows the typing text, PREV puts the online text back.
            switch (status) {
                case ONLINE:
                    showStatus(getString(R.string.online_status));
                    break;
                case TAB_FOR_INFO:
                    showStatus(getString(R.string.tap_for_info_status));
                    break;
                case LAST_VISIT:
                    // lastActivity is a time in milliseconds, shown relative to now, for example
                    // "5 minutes ago".
                    showStatus(getString(R.string.last_visit_status, DateUtils.getRelativeTimeSpanString(lastActivity)));
                    break;
                case SYSTEM_MESSAGE:
                    // Clears both the shown and the stored status, so a later PREV also shows
                    // nothing.
                    showStatus("");
                    break;
                case TYPING:
                    statusText.setText(R.string.typing_status);
                    break;
                case PREV:
                    statusText.setText(previousStatus);
                    break;
                case PERSONAL:
                    showStatus(getString(R.string.personal_chat_status));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setStatus(ConversationFragment.ChatStatus status, String text) {
            // TYPING and PREV ignore the text and go to the other overload; -1 is a time that
            // those two cases never read.
            if (status == ConversationFragment.ChatStatus.TYPING || status == ConversationFragment.ChatStatus.PREV) {
                setStatus(status, -1);
            } else {
                showStatus(text);
            }
        }

        private void showStatus(CharSequence text) {
            previousStatus = text;
            statusText.setText(text);
        }

        @Override
        public void setTitle(String title) {
            titleText.setText(title);
        }

        @Override
        public View getHeaderView() {
            return headerView;
        }
    };

    /**
     * What the activity asks of the chat screen.
     */
    public interface ChatScreenListener {
        /**
         * Returns true when the back press was used up by the screen.
         */
        boolean handleBackPressed();
    }

    /**
     * What the chat screen asks of the activity.
     */
    public interface ActivityCallbacks {
        void setStatus(ConversationFragment.ChatStatus status, long lastActivity);

        void setStatus(ConversationFragment.ChatStatus status, String text);

        void setTitle(String title);

        /**
         * The selection bar shown over the top of the screen while messages are selected.
         */
        View getHeaderView();
    }

    public static ConversationActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_conversation);
        headerView = findViewById(R.id.conversation_menu_bar);

        // Inflated with no parent, because the action bar takes it as its custom view.
        View titleView = getLayoutInflater().inflate(R.layout.conversation_title, null);
        titleText = (TextView) titleView.findViewById(R.id.chat_title);
        statusText = (TextView) titleView.findViewById(R.id.chat_status);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Conversation conversation = chatFragment.getConversation();
                // Info opens only for an existing one-to-one chat with a phone number; taps on new
                // chats and groups do nothing.
                if (conversation != null && !conversation.isNewChat() && !conversation.isGroup() && conversation.getPhoneNumber() != null) {
                    chatFragment.openRecentInfo(conversation.getPhoneNumber());
                }
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleView);
        }

        chatFragment = (ConversationFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (chatFragment == null) {
            chatFragment = new ConversationFragment();
            // setActivityCallbacks both gives the fragment its callbacks and returns the listener
            // used by onBackPressed.
            chatScreenListener = chatFragment.setActivityCallbacks(activityCallbacks);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.conversation_fragment_container, chatFragment, FRAGMENT_TAG)
                    .commit();
        } else {
            // A restored fragment gets this activity's callbacks too, since the old ones point at
            // the views of the destroyed activity.
            chatScreenListener = chatFragment.setActivityCallbacks(activityCallbacks);
        }
    }

    /**
     * A new intent while open (single top) shows the messaging service's current conversation.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls see it before the fragment reloads the
        // chat.
        setIntent(intent);
        chatFragment.initChat();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the chat instead of going to a parent screen.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The screen handles back first, then open panels are closed; the activity goes back only
        // when neither used the press.
        if (!chatScreenListener.handleBackPressed() && !chatFragment.closePanels(true)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public ConversationFragment getChatFragment() {
        return chatFragment;
    }
}
