/*
 * Groups the messaging operations behind one contract: creating text, location and sticker
 * messages, sending, uploading and downloading files, tracking which chat is open, publishing
 * typing, seen and online state, and changing group members, name and avatar. Connection changes
 * arrive through onConnectionChanged and onConnected, while transfer progress for a message goes
 * to a TransferCallback bound to it.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;

import java.util.List;

/**
 * What the app asks of the messaging service (MessagingService).
 */
public interface MessagingApi {

    boolean cancelFileTransfer(String jid);

    void bindTransferCallback(ZangiMessage message, TransferCallback callback);

    void onConnectionChanged(boolean isOpen);

    void onConnected();

    void downloadFile(ZangiMessage message);

    /**
     * There are two location factories: this one takes the info first, and the next one takes the
     * chat id first plus extra message text.
     */
    ZangiMessage createLocationMessage(String info, boolean isGroup, String chatId);

    ZangiMessage createLocationMessageTo(String chatId, String info, boolean isGroup, String messageText);

    ZangiMessage createTextMessage(String chatId, String messageText, boolean isGroup);

    ZangiMessage createStickerMessage(String jid, String stickerUrl, boolean group);

    void sendFileToCurrentChat(String filePath, boolean isGroup);

    void sendFileMessage(ZangiMessage zangiMessage);

    void sendAudioFile(ZangiMessage zangiMessage);

    void sendFile(ZangiMessage zangiMessage);

    void uploadMessageFile(ZangiMessage message);

    boolean startMessaging();

    /**
     * The current jid and the current conversation each have a setter and a matching getter below,
     * so callers can read back the chat state they set.
     */
    void setCurrentJid(String jid);

    void setInChat(boolean inChat);

    String getCurrentJid();

    void setCurrentConversation(Conversation conversation);

    Conversation getCurrentConversation();

    void sendSeenForConversation(String jid, boolean checkVisibility, boolean onlyLast);

    void sendOwnOnlineStatus();

    void requestCurrentUserStatus();

    void requestUserStatus(String jid);

    void sendTypingState(boolean isTyping);

    void storeOutgoingMessage(ZangiMessage message);

    int sendMessage(ZangiMessage message);

    void createGroup(Conversation conversation);

    void leaveGroup(Conversation conversation, boolean deleteHistory);

    /**
     * Takes a list, so several messages can be deleted in one call.
     */
    void deleteMessages(List<ZangiMessage> messages);

    void kickMember(Conversation conversation, GroupMember groupMember);

    void addMember(Conversation conversation, GroupMember groupMember);

    void changeGroupName(Conversation conversation, String name);

    void uploadGroupAvatar(Conversation conversation, boolean forceSilent);
}
