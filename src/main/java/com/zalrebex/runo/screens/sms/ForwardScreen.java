/*
 * Embeds the chat list fragment in forward mode inside a plain frame and waits for a tap on a
 * conversation. forwardTo collects the messages from the arguments and hands their resending to
 * the main executor. It then makes the tapped conversation current, opens it, and closes this
 * screen without waiting for the sends to finish. forward maps each message's type number to the
 * matching MessagingService call, so the copy keeps its text, file, location, sticker or voice
 * form.
 */
package com.zalrebex.runo.screens.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.listeners.ChatHistoryListener;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the chat to forward messages to, from the chat list in forward mode. Arguments: one message
 * under AppConfig.forwardMessageObject, or message ids under AppConfig.forwardMessageObjectIdsList.
 * The picked chat gets copies of the messages and opens.
 */
public class ForwardScreen extends ScreenFragment {

    /**
     * Assigned only when the list is created here. After a restore from saved state it stays null.
     */
    private ChatHistoryFragment historyFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setId(R.id.forward_list_holder);
        // On first creation only: after a restore the fragment manager brings the child list back
        // itself, and adding another would stack two lists in the frame.
        if (savedInstanceState == null) {
            historyFragment = (ChatHistoryFragment) Fragment.instantiate(getContext(), ChatHistoryFragment.class.getName());
            historyFragment.setScreen(ChatHistoryFragment.ScreenType.FORWARD_SCREEN, null);
            historyFragment.setClickListener(new ChatHistoryListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Object item = historyFragment.getAdapter().getItem(position);
                    if (item instanceof Conversation) {
                        forwardTo((Conversation) item);
                    }
                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.forward_list_holder, historyFragment).commit();
        }
        return layout;
    }

    private void forwardTo(final Conversation conversation) {
        final List<ZangiMessage> messages = new ArrayList<>();
        Bundle args = getArguments();
        // Both argument forms are read and combined, so a bundle with a single message and an id
        // list forwards all of them, the single message first.
        ZangiMessage single = (ZangiMessage) args.getSerializable(AppConfig.forwardMessageObject);
        if (single != null) {
            messages.add(single);
        }
        ArrayList<String> ids = args.getStringArrayList(AppConfig.forwardMessageObjectIdsList);
        if (ids != null) {
            for (String id : ids) {
                ZangiMessage message = getConversationManager().getMessageById(id);
                // Ids with no stored message are skipped: three ids of which one is not found
                // forward two messages.
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        // The sends run on the main executor service in list order, while the lines after this
        // block open the conversation right away.
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                for (ZangiMessage message : messages) {
                    forward(message, conversation);
                    // New message ids are made from the time in milliseconds.
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        // An interrupt stops the remaining sends; copies already sent stay sent.
                        return;
                    }
                }
            }
        });
        getMessagingService().setCurrentConversation(conversation);
        getScreenService().showFragment(ConversationFragment.class);
        closeScreen();
    }

    /**
     * A copy of the message of the same kind, sent to the conversation.
     */
    private void forward(ZangiMessage message, Conversation conversation) {
        MessagingService service = getMessagingService();
        String jid = conversation.getJid();
        boolean group = conversation.isGroup();
        // The cases map as follows: 0 text, 1 image, 2 video, 3 location, 4 voice, 5 sticker, 6
        // file. Any other number sends nothing.
        switch (message.getMsgTypeOrdinal()) {
            case 0:
                service.createTextMessage(jid, message.getMsg(), group);
                break;
            case 1:
                // Image and video copies get an empty caption and point at the original's local
                // file path.
                service.sendFileMessage(MessagingService.createImageMessage(jid, message.getFilePath(), "", group));
                break;
            case 2:
                service.sendFileMessage(MessagingService.createVideoMessage(jid, message.getFilePath(), "", group));
                break;
            case 3:
                service.createLocationMessageTo(jid, message.getMsgInfo(), group, message.getMsg());
                break;
            case 5:
                service.createStickerMessage(jid, message.getMsgInfo(), group);
                break;
            case 4: {
                ZangiMessage voice = MessagingService.createFileMessage(message.getFilePath(), message.getMsg(), jid, group, message.getMsgInfo());
                // The voice copy is built as a file message, then retyped to 4 and sent through
                // sendAudioFile instead of sendFileMessage.
                voice.setMsgTypeByInt(4);
                service.sendAudioFile(voice);
                break;
            }
            case 6:
                service.sendFileMessage(MessagingService.createFileMessage(message.getFilePath(), message.getFileDescription(), jid, group, message.getMsgInfo()));
                break;
            default:
                break;
        }
    }
}
