/*
 * Runs chat messaging for the app: it turns raw events from the messaging wrapper into stored
 * messages, status changes and Android broadcasts, and it builds, stores and sends outgoing text,
 * location, sticker, file and group-control messages. Incoming events enter through
 * onMessageEvent, reached via the forwarder registered in the constructor. Each handler updates
 * the ConversationManager store and then broadcasts an Intent for the UI. File bodies travel
 * through fileTransferStore with UploadCallback or DownloadCallback, whose results feed back into
 * message status and sending. Background threads retry undelivered messages, unacknowledged seen
 * receipts, pending group changes and file transfers left unfinished; they share the running flag
 * and the current-chat fields.
 */
package com.zalrebex.zangi.core.http;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.zalrebex.runo.R;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.chat.ChatState;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageSeenInfo;
import com.zalrebex.zangi.core.services.ConversationManager;
import com.zalrebex.zangi.core.services.MessagingApi;
import com.zalrebex.zangi.core.transfer.FileTransferStore;
import com.zalrebex.zangi.core.transfer.GroupTransferProvider;
import com.zalrebex.zangi.core.services.aws.listeners.KeyedStore;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.NetworkReachability;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.wrapper.MessageEventListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MessagingService extends BaseController implements MessagingApi {
    private static final String LOG_TAG = MessagingService.class.getCanonicalName();

    /**
     * Wait in milliseconds that both resender threads use instead of 10000 once they reach their
     * last step while the app is in the background.
     */
    private int backgroundRetryDelay = 60000;
    /**
     * Set by startMessaging and cleared by stop; every resender loop checks it, and
     * startGroupCheck starts nothing while it is false.
     */
    private boolean running = false;
    /**
     * Held so wakeResenders can notify the thread out of its wait; the thread sets it back to null
     * when its loop ends, and a null value makes wakeResenders start a new one.
     */
    private Thread messageResenderThread = null;
    /**
     * Unlike the message resender, this thread does not clear its own reference when it ends.
     */
    private Thread seenResenderThread = null;
    /**
     * True while a seen resender loop is active; a second startSeenResender call while it is true
     * starts no other thread.
     */
    private boolean seenResending = false;
    /**
     * True while the message resender loop should keep going; the loop sets it false once a pass
     * finds no undelivered messages.
     */
    private boolean messageResending = false;
    /**
     * Set from the UI through setInChat; read by the incoming-message notification choice and by
     * sendSeenForConversation's visibility check.
     */
    private boolean inChat = false;
    /**
     * Shared Jackson mapper, configured in the constructor, used both to parse incoming event
     * bodies and to write outgoing seen, status and typing payloads.
     */
    private ObjectMapper jsonMapper = null;
    private Context context = null;
    private ConversationManager conversationManager;
    /**
     * Per-message file transfers, keyed by the integer transfer id that each callback's
     * onTransferCreated stores on the message.
     */
    private KeyedStore<ZangiMessage, String> fileTransferStore;
    /**
     * Group avatar transfers, keyed by conversation.
     */
    private KeyedStore<Conversation, Long> conversationIdStore;
    /**
     * Conversation open in the UI; createLocationMessage, sendFileToCurrentChat,
     * requestCurrentUserStatus and deleteMessages read it.
     */
    private Conversation currentConversation;
    /**
     * Jid of the open chat; incoming typing events and notification choice compare against it, so
     * it is null when no chat is open.
     */
    private String currentJid;
    /**
     * Receives the previous current jid each time setCurrentConversation switches chats.
     */
    private String pendingJid;
    /**
     * Held by GroupCheckThread for a whole pass so two checks started close together do not send
     * the same pending group requests at once.
     */
    private final Object groupCheckLock = new Object();
    /**
     * Serialises decoding and saving of downloaded image thumbnails in DownloadCallback.
     */
    private final Object fileLock = new Object();

    /**
     * True after a typing-started state was sent and not yet followed by a stop; lets
     * sendTypingState skip redundant stop messages.
     */
    private boolean typingSent = false;

    /**
     * Dispatches on the transfer direction; any other type, such as ANY, matches no case and
     * nothing is resumed.
     */
    public void resumeTransfer(int remoteId, TransferType type, boolean broadcastOnProgress, TransferCallback callback) {
        switch (type) {
            case UPLOAD:
                fileTransferStore.resumeUpload(remoteId, callback);
                break;
            case DOWNLOAD:
                fileTransferStore.resumeDownload(remoteId, broadcastOnProgress, callback);
                break;
        }
    }

    /**
     * Picks the direction from the stored status: status -2, which uploadMessageFile sets, resumes
     * an upload with a fresh UploadCallback, and status -3, which downloadFile sets, resumes a
     * download with a DownloadCallback. Other statuses leave the type as ANY, so resumeTransfer
     * does nothing. Progress broadcasting is requested only for messages that are not group
     * messages.
     */
    public void resumeFileTransfer(ZangiMessage m) {
        int trId;
        if (m != null) {
            TransferCallback transferCallback = null;
            TransferType transferType = TransferType.ANY;
            if (m.getMsgStatus() == -2) {
                transferCallback = new UploadCallback(m);
                transferType = TransferType.UPLOAD;
            } else if (m.getMsgStatus() == -3) {
                transferCallback = new DownloadCallback(m);
                transferType = TransferType.DOWNLOAD;
            }
            trId = m.getFileTransferId();
            resumeTransfer(trId, transferType, !m.isGroup(), transferCallback);
        } else {
            Logger.error(LOG_TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL resume");
        }
    }


    /**
     * The DownloadCallback persists the transfer id and updates status and thumbnails once the
     * transfer finishes.
     */
    private void startDownload(ZangiMessage message) {
        fileTransferStore.download(message, new DownloadCallback(message));
    }

    @Override
    public boolean cancelFileTransfer(String jid) {
        boolean canceled = false;
        ZangiMessage message = conversationManager.getMessageById(jid);
        if (message != null) {
            canceled = fileTransferStore.cancel(message.getFileTransferId());
        }
        return canceled;
    }

    @Override
    public void bindTransferCallback(ZangiMessage message, TransferCallback callback) {
        fileTransferStore.setTransferCallback(message.getFileTransferId(), callback);
    }

    @Override
    public void onConnectionChanged(boolean isOpen) {
        //connection closed
        if (!isOpen) {
            wakeResenders();
        }
    }

    @Override
    public void onConnected() {
        wakeResenders();
        startGroupCheck();
    }

    /**
     * The resender threads wait on their own Thread object, so locking that same object and
     * calling notify ends their current wait early. The index into their back-off list is not
     * reset, so a woken thread keeps its current delay step. When no message resender exists, the
     * flag is cleared first because startMessageResender starts a thread only while it is false.
     */
    private void wakeResenders() {
        if (seenResenderThread != null) {
            synchronized (seenResenderThread) {
                seenResenderThread.notify();
            }
            Logger.debug(LOG_TAG, "resend threads notified");
        }
        if (messageResenderThread != null) {
            synchronized (messageResenderThread) {
                messageResenderThread.notify();
            }
            Logger.debug(LOG_TAG, "resend threads notified");
        } else {
            messageResending = false;
            startMessageResender();
        }
    }

    /**
     * Holder-class singleton: the instance is built the first time this is called, which also runs
     * the constructor's callback registration.
     */
    public static MessagingService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Entry point for all events from the wrapper. Roster, presence and end events and events with
     * no type are dropped. Instant messages handle group acks, seen receipts, online status and
     * typing. Result messages confirm seen receipts and group requests. Every other type is parsed
     * as a chat message and routed by event type for delivery, server receipt, new message, status
     * check, delivery check and unknown-user cases.
     */
    public void onMessageEvent(final com.zalrebex.zangi.core.MessageEvent messageEvent) {
        if (messageEvent == null || messageEvent.getEventType() == null || messageEvent.getEventType().equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) || messageEvent.getEventType().equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) || messageEvent.getEventType().equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        final com.zalrebex.zangi.core.RtmpEventType eventType = messageEvent.getEventType();
        Logger.debug(LOG_TAG, "!!!!!Message type = " + eventType);
        Logger.debug(LOG_TAG, "!!!!!MessageEvent from server " + messageEvent.getMessage());

        if (eventType.equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                // Runs before the InstantMessage parse so group create and info events reach the
                // store even when the later parse or branch does nothing with them.
                handleGroupInstMessage(messageEvent);
                InstantMessage instMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                });
                if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLMessage_SEEN)) {
                    handleSeenMessage(instMessage);
                } else if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLUser_ONLINESTATUS)) {
                    Intent zangiIntent = new Intent("com.zalrebex.runo.INST_MESSAGES_RECEIVED");
                    zangiIntent.putExtra("com.zalrebex.runo.INST_MESSAGE_OBJECT", instMessage);
                    context.sendBroadcast(zangiIntent);
                } else if (!StringUtils.isNullOrEmpty(getCurrentJid()) && instMessage != null && !StringUtils.isNullOrEmpty(instMessage.getFrom())) {
                    if ((getCurrentJid().startsWith(instMessage.getFrom()) || (!StringUtils.isNullOrEmpty(instMessage.getAlias()) && getCurrentJid().startsWith(instMessage.getAlias())))) {
                        Intent zangiIntent = new Intent("com.zalrebex.runo.INST_MESSAGES_RECEIVED");
                        // The typing extra is 1 for composing and 0 for paused; other instant
                        // types still send the broadcast but with no typing extra.
                        if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLMessage_COMPOSING)) {
                            zangiIntent.putExtra("com.zalrebex.runo.typing", 1);
                        } else if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLMessage_PAUSED)) {
                            zangiIntent.putExtra("com.zalrebex.runo.typing", 0);
                        }
                        context.sendBroadcast(zangiIntent);
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage(), e);
            }
        } else if (eventType.equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                // A result for a seen receipt means the server accepted a receipt sent by this
                // device, so markSeenLocally flags it as delivered and the seen resender can stop.
                if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLMessage_SEEN)) {
                    InstantMessage instMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    markSeenLocally(instMessage);

                }
                // Every result event also goes through handleGroupEvent, which clears the matching
                // pending group change when the server confirms a group request.
                handleGroupEvent(messageEvent);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage(), e);
            }
        } else {
            ZangiMessage zangiMessage;
            String messageFrom;
            try {
                zangiMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
                });
                messageFrom = zangiMessage.getFrom();
                // Only new incoming text events are rewritten here; status events keep the ids and
                // senders exactly as parsed.
                if (eventType.equals(com.zalrebex.zangi.core.RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                    zangiMessage.setTo(getLocalJid());
                    switch (zangiMessage.getBaseType()) {
                        case SINGLE_CHAT:
                            zangiMessage.setChat(zangiMessage.getFrom());
                            break;
                        // Group senders arrive as "sender/chat": for "555/room9" the sender
                        // becomes "555" and the chat "room9". A group sender without a slash keeps
                        // its fields unchanged.
                        case GROUP_CHAT:
                            if (zangiMessage.getFrom() != null && zangiMessage.getFrom().contains("/")) {
                                String from = zangiMessage.getFrom().split("/")[0];
                                String chat = zangiMessage.getFrom().split("/")[1];
                                zangiMessage.setChat(chat);
                                zangiMessage.setFrom(from);
                            }
                            break;
                        // A base type other than single or group chat drops the event without a
                        // delivery reply.
                        default:
                            return;
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "MALFORMED MESSAGE", e);
                Logger.error(LOG_TAG, e.getMessage(), e);
                Logger.error(LOG_TAG, e.toString(), e);
                // If the body cannot be parsed, the id and sender are pulled out of the raw text
                // and a delivery reply is still sent, so the sender gets an acknowledgement for a
                // message that is never stored.
                String msgId = ZangiMessage.tryToFindMsgId(messageEvent.getMessage());
                String from = ZangiMessage.tryToFindFrom(messageEvent.getMessage());
                if (msgId != null && from != null) {
                    ZangiMessage deliveryMsg = new ZangiMessage();
                    deliveryMsg.setMsgId(msgId);
                    deliveryMsg.setFrom(from);
                    sendDeliveryReply(deliveryMsg);
                }
                return;
            }
            // Looked up once and shared by the status cases below; it is null for messages this
            // device never stored, such as a brand-new incoming message.
            ZangiMessage dbMessage = getConversationManager().getMessageById(zangiMessage.getMsgId());
            zangiMessage.setByteData(messageEvent.getByteData());
            switch (eventType) {
                // The recipient confirmed delivery. For groups, the confirming member is the text
                // before the slash in the sender, and each member gets a seen-info row at status 2
                // unless theirs is already 2 or 3, so a member who has already seen the message
                // (3) is not moved back.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                    if (dbMessage != null) {
                        // Thumbnail companion messages keep their own status; their full message
                        // gets the delivery updates.
                        if (dbMessage.isThumbnailMessage()) {
                            break;
                        }
                        if (dbMessage.isGroup()) {
                            if (zangiMessage.getFrom() != null && zangiMessage.getFrom().contains("/")) {
                                String from = zangiMessage.getFrom().substring(0, zangiMessage.getFrom().indexOf("/"));
                                // Ignores echoes of this device's own delivery for a group
                                // message.
                                if (!from.equals(getLocalJid())) {
                                    MessageSeenInfo info = getConversationManager().getSeenInfo(dbMessage.getMsgId(), from);
                                    if (info != null) {
                                        boolean update = !(info.getStatus() == 3 || info.getStatus() == 2);
                                        if (update) {
                                            getConversationManager().updateSeenInfo(new MessageSeenInfo(dbMessage.getMsgId(), dbMessage.getChat(), from, 2, System.currentTimeMillis()));
                                        }
                                    } else {
                                        getConversationManager().addSeenInfo(new MessageSeenInfo(dbMessage.getMsgId(), dbMessage.getChat(), from, 2, System.currentTimeMillis()));
                                    }
                                    dbMessage.setStatus(2);
                                    dbMessage.setUnread(false);
                                    dbMessage.setDelivered(true);
                                    if (dbMessage.isFileMessage()) {
                                        // Once a file message is delivered its inline thumbnail
                                        // data in msgInfo is no longer kept.
                                        dbMessage.setMsgInfo("");
                                    }
                                    getConversationManager().updateMessage(dbMessage);
                                }
                            }
                        } else {
                            dbMessage.setStatus(2);
                            dbMessage.setUnread(false);
                            dbMessage.setDelivered(true);
                            if (dbMessage.isFileMessage()) {
                                dbMessage.setMsgInfo("");
                            }
                            getConversationManager().updateMessage(dbMessage);
                        }
                        notifyMessageUpdated(dbMessage);
                    }
                    // Ends the wrapper's processing for this id even when no stored message
                    // matched.
                    ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());
                    break;
                // The server has the message. Stored edit or delete requests are removed locally
                // at this point because the change they carry has already been applied to their
                // target; other messages are raised to status 1 only when still at 1 or below, so
                // a later delivered or seen status is never lowered.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                    if (dbMessage != null) {
                        ZangiMessage m = getConversationManager().getMessageById(dbMessage.getMsgId());
                        if (m != null && (m.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || m.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                            getConversationManager().deleteMessage(dbMessage.getMsgId());
                            return;
                        }
                        if (!dbMessage.isThumbnailMessage() && dbMessage.getMsgStatus() <= 1) {
                            dbMessage.setStatus(1);
                            dbMessage.setDelivered(true);
                            if (dbMessage.isFileMessage()) {
                                dbMessage.setMsgInfo("");
                            }
                            getConversationManager().updateMessage(dbMessage);
                            notifyMessageUpdated(dbMessage);
                        }
                    }
                    break;
                // A new incoming message. The delivery reply goes out first, before any of the
                // early returns below, so the sender is acknowledged even for duplicates, echoes,
                // fake or edit messages.
                case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                    ZangiMessage delivered = new ZangiMessage();
                    delivered.setMsgId(zangiMessage.getMsgId());
                    delivered.setFrom(messageFrom);
                    sendDeliveryReply(delivered);

                    // A message type this build does not know is stored as plain text with a fixed
                    // placeholder body.
                    if (zangiMessage.getMsgType() == null) {
                        zangiMessage.setMsgInfo("");
                        zangiMessage.setMsgType(ZangiMessage.MessageType.TXT.toString());
                        zangiMessage.setMsg("This message not supported :(");
                    }
                    if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        delivered.setMsgType("FAKE");
                    }

                    if (!zangiMessage.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                        boolean isNotification = false;
                        String username = ContactNameFormatter.getUsername(zangiMessage.getFrom());
                        // A message already in the store is a redelivery: nothing below runs for
                        // it and no notification is raised.
                        boolean isExist = getConversationManager().getMessageById(zangiMessage.getMsgId()) != null;
                        if (!isExist) {
                            zangiMessage.setIncoming(true);

                            // The message is shown silently only when the screen is on, the app is
                            // in the foreground, inChat is false, no call session is active and
                            // the message belongs to the current chat; any other combination
                            // raises a notification.
                            isNotification = !(ZangiApplication.isDeviceScreenOn() && !CoreEngine.getInstance().isInBackground() && !inChat && !CallSession.hasActiveSession());
                            if (!isNotification && !zangiMessage.getChat().equals(getCurrentJid())) {
                                isNotification = true;
                            }

                            if (zangiMessage.isFileMessage()) {
                                // For incoming files extra holds "username/msgId", for example
                                // "555/msgId12345".
                                zangiMessage.setExtra(username + "/" + zangiMessage.getMsgId());
                            }
                            Logger.debug(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
                            zangiMessage.setUnread(isNotification);

                            boolean isGroupChat = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(zangiMessage.getBaseType());
                            boolean exist = false;
                            // In a group, a sender containing this device's jid is an echo of its
                            // own message; every such echo returns at the check below without
                            // being stored.
                            if (isGroupChat) {
                                String remoteFrom = zangiMessage.getFrom();
                                String chatId = zangiMessage.getChat();
                                exist = zangiMessage.getFrom().contains(getLocalJid());

                                Conversation conversation = conversationManager.getConversationByJid(chatId);
                                if (exist && zangiMessage.getMsgTypeOrdinal() == 9 && conversation == null) {
                                    return;
                                }
                            }
                            zangiMessage.setGroup(isGroupChat);
                            if (isGroupChat && exist) {
                                return;
                            }

                            // Edit and delete requests never become messages themselves. They
                            // apply only when the target exists in the same chat, its conversation
                            // exists and the request comes from the target's own sender; an edit
                            // replaces the text and marks it edited, a delete turns the target
                            // into ordinal 24, the deleted form deleteMessages also uses, and a
                            // target already deleted is left alone.
                            if ((zangiMessage.getRel() != null) && (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || zangiMessage.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                                ZangiMessage msg = getConversationManager().getMessageById(zangiMessage.getRel());
                                if (msg != null && msg.getChat() != null && msg.getChat().equals(zangiMessage.getChat())) {
                                    Conversation c = getConversationManager().getConversationByJid(msg.getChat());
                                    if (c != null) {
                                        if (msg.getFrom() == null || !msg.getFrom().equals(zangiMessage.getFrom())) {
                                            return;
                                        }
                                        if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                                            msg.setEdited(true);
                                            msg.setMsg(zangiMessage.getMsg());
                                            getConversationManager().updateEditedMessage(msg);
                                            broadcastEditOrDelete(zangiMessage.getRel(), false);
                                        } else {
                                            if (ZangiMessage.MessageType.DELETED_MSG.equals(msg.getMsgType())) {
                                                return;
                                            }
                                            msg.setMsgTypeByInt(24);
                                            msg.setMsgInfo(zangiMessage.getMsgInfo());
                                            msg.setMsg("");
                                            getConversationManager().updateEditedMessage(msg);
                                            broadcastEditOrDelete(zangiMessage.getRel(), true);
                                        }
                                        // The conversation list shows the last message, so it is
                                        // refreshed only when the edited or deleted target is that
                                        // message.
                                        ZangiMessage lastMesage = getConversationManager().getLastMessage(c.getJid());
                                        if (lastMesage != null && lastMesage.getMsgId().equals(zangiMessage.getRel())) {
                                            notifyMessageUpdated(lastMesage);
                                        }
                                    }
                                }
                                return;
                            }

                            // Stores the message with its time shifted by the engine's time
                            // offset; the result is null only when the message has no id.
                            Conversation conversation = storeMessageAndGetConversation(zangiMessage);
                            if ((conversation == null)) {
                                Logger.error(LOG_TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                            }

                            ChatState st = conversation == null ? null : conversation.getNotificationSettings();
                            // A muted conversation never notifies, whatever the visibility check
                            // above decided.
                            if (st != null && st.isMuted()) {
                                isNotification = false;
                            }

                            final ZangiMessage processed = processGroupMessage(zangiMessage);
                            MsgNotification n = new MsgNotification();
                            ZangiContact contact = null;
                            // A sender of "runo" in any case gets the fixed display name "Runo";
                            // every other sender is formatted as a number and used to look up a
                            // contact.
                            String nContactName = processed.getFrom().equalsIgnoreCase("runo") ? "Runo" : ContactNameFormatter.formatNumber(processed.getFrom());


                            if (getContactService() != null) {
                                contact = getContactService().getContactByNumber(nContactName);
                            }


                            if (processed.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                                Conversation groupConversation = getConversationManager().getConversationByJid(processed.getChat());
                                n.setGroup(true);
                                if (groupConversation != null) {
                                    n.setName(groupConversation.getName());
                                    n.setJid(groupConversation.getJid());
                                    n.setNumber(groupConversation.getPhoneNumber());
                                } else {
                                    n.setName("");
                                    n.setJid("");
                                    n.setNumber("");
                                }
                            } else {
                                n.setGroup(false);
                                n.setJid(processed.getFrom());
                                // A formatted name that does not parse as a number is used as is;
                                // a numeric one is replaced by the contact's name when a contact
                                // was found.
                                if (StringUtils.toLong(nContactName, -1l) == -1l) {
                                    n.setName(nContactName);
                                } else {
                                    n.setName(contact == null ? nContactName : contact.getName());
                                }
                                n.setNumber(nContactName);
                            }

                            n.setNumber(nContactName);
                            n.setText(processed.getMsg());

                            // Media and location messages get a localized summary instead of their
                            // body: 3 location, 1 and 19 image, 2 and 20 video, 4 audio, 5
                            // sticker, matching the ordinals the create and thumbnail methods of
                            // this service assign.
                            if (processed.getMsgTypeOrdinal() == 3) {
                                n.setText(context.getString(R.string.send_location_message));
                            } else if (processed.getMsgTypeOrdinal() == 1) {
                                n.setText(context.getString(R.string.send_image_message));
                            } else if (processed.getMsgTypeOrdinal() == 19) {
                                n.setText(context.getString(R.string.send_image_message));
                            } else if (processed.getMsgTypeOrdinal() == 2) {
                                n.setText(context.getString(R.string.send_video_message));
                            } else if (processed.getMsgTypeOrdinal() == 20) {
                                n.setText(context.getString(R.string.send_video_message));
                            } else if (processed.getMsgTypeOrdinal() == 4) {
                                n.setText(context.getString(R.string.send_audio_message));
                            } else if (processed.getMsgTypeOrdinal() == 5) {
                                n.setText(context.getString(R.string.send_sticker));
                            } else {
                                n.setText(processed.getMsg());
                            }

                            // Location messages are finished off the calling thread:
                            // processLocationMessage runs on the main executor and the received
                            // broadcast follows it there.
                            if (processed.getMsgTypeOrdinal() == 3) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        getConversationManager().processLocationMessage(processed);
                                        notifyMessageReceived(processed);
                                    }
                                };
                                ZangiApplication.getMainExecutorService().execute(r);
                            } else {
                                // A thumbnail whose full message (its rel) has already arrived is
                                // discarded. Otherwise its preview is built from the base64
                                // msgInfo when present, else from the raw byte data carried with
                                // the event.
                                if (processed.isThumbnailMessage()) {
                                    ZangiMessage m = getConversationManager().getMessageById(processed.getRel());
                                    if (m != null) {
                                        getConversationManager().deleteMessage(processed.getMsgId());
                                        return;
                                    }
                                    if (!StringUtils.isNullOrEmpty(processed.getMsgInfo())) {
                                        processed.createThumbnailFromBase64(processed.getMsgInfo());
                                    } else {
                                        processed.createThumbnailFromByteData(processed.getByteData());
                                    }
                                    notifyMessageReceived(processed);
                                } else if (processed.isFileMessage()) {
                                    ZangiMessage fm = new ZangiMessage();
                                    fm.setFrom(processed.getFrom());
                                    fm.setTo(processed.getTo());
                                    fm.setMsgId(processed.getMsgId());
                                    fm.setRel(processed.getRel());
                                    fm.setChat(processed.getChat());
                                    fm.setIncoming(processed.isIncoming());
                                    fm.setTime(processed.getTime());
                                    fm.setMsg(processed.getMsg());
                                    fm.setMsgTypeByInt(processed.getMsgTypeOrdinal());
                                    fm.setMsgInfo(processed.getMsgInfo());
                                    fm.setFileSize(processed.getFileSize());
                                    fm.setStatus(-3);
                                    fm.setUnread(processed.isUnread());
                                    fm.setExtra(processed.getExtra());

                                    Boolean isRetry = false;
                                    // If the earlier thumbnail companion of this file is stored,
                                    // it is deleted and the UI is told to swap it for the full
                                    // message; that swap also suppresses the notification and
                                    // skips building a new preview.
                                    ZangiMessage rel = findExistingThumbnail(fm);
                                    if (rel != null) {
                                        isNotification = false;
                                        isRetry = true;
                                        getConversationManager().deleteMessage(rel.getMsgId());
                                    }
                                    // Only images and videos build a preview here; the IMAGE and
                                    // VIDEO cases fall through into default, which just ends the
                                    // switch.
                                    switch (fm.getMsgType()) {
                                        case IMAGE:
                                        case VIDEO:
                                            if (!isRetry) {
                                                if (!StringUtils.isNullOrEmpty(processed.getMsgInfo())) {
                                                    fm.createThumbnailFromBase64(processed.getMsgInfo());
                                                } else {
                                                    fm.createThumbnailFromByteData(processed.getByteData());
                                                }
                                            }
                                        default:
                                            break;
                                    }
                                    getConversationManager().updateMessage(fm);
                                    if (!isRetry) {
                                        notifyMessageReceived(fm);
                                    } else {
                                        notifyMessagesReplaced(rel, fm);
                                    }

                                    Logger.debug(LOG_TAG, "!!!!!Network type" + CoreEngine.getInstance().getNetworkService().getNetworkType());
                                    // When isPreferredNetworkReachable returns true and the file
                                    // is not a voice message, no download starts and the message
                                    // gets status -6 through onFileStorageFailed; otherwise
                                    // downloadFile stores status -3 and begins the transfer.
                                    if (NetworkReachability.isPreferredNetworkReachable() && !fm.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                                        onFileStorageFailed(fm);
                                        Logger.error(LOG_TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                                    } else {
                                        downloadFile(fm);
                                    }
                                } else {
                                    notifyMessageReceived(processed);
                                }
                            }
                            // The unread broadcast carries the prepared MsgNotification and the
                            // message id, followed by a badge refresh for the messages tab.
                            if (isNotification && !isExist) {
                                Intent intent = new Intent("com.zalrebex.runo.XMPP_NOTIFICATION_UNREAD_MSG");
                                intent.putExtra(AppConfig.unreadMsgAction, n);
                                intent.putExtra("com.zalrebex.runo.QUICK_SMS_VALUE_SERIALIZABLE", processed.getMsgId());
                                context.sendBroadcast(intent);
                                context.sendBroadcast(new Intent("com.zalrebex.runo.ScreenTabSms.badge"));
                            }
                        }
                    }
                    break;
                // Server report on a message this device sent. A status of 1 raises a stored
                // status below 1 to 1. A status of 0 means the server lacks it, so it is resent at
                // once when connected, and file messages get their remote path rebuilt as
                // "from/msgId". File messages still in a transfer (stored status below -1) are
                // left alone while that transfer runs.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                    if (dbMessage != null) {
                        int status = zangiMessage.getMsgStatus();
                        Logger.debug(LOG_TAG, "!!!!!Status from server " + status);
                        if (status == 1) {
                            if (dbMessage.getMsgStatus() < 1) {
                                dbMessage.setStatus(1);
                                dbMessage.setDelivered(true);
                                if (dbMessage.isFileMessage()) {
                                    dbMessage.setMsgInfo("");
                                }
                                getConversationManager().updateMessage(dbMessage);
                                notifyMessageUpdated(dbMessage);
                            }
                        } else if (dbMessage.isFileMessage() && dbMessage.getMsgStatus() < -1 && status == 0) {
                        } else if (status == 0) {
                            if (dbMessage.isFileMessage()) {
                                dbMessage.setFileRemotePath(dbMessage.getFrom() + "/" + dbMessage.getMsgId());
                            }
                            if (getEngine().isConnected()) {
                                sendMessageToServer(dbMessage);
                            }
                            Logger.debug(LOG_TAG, "!!!!!Send again " + dbMessage.toJson());
                        }
                    }
                    break;
                // Incoming messages are skipped. Outgoing one-to-one messages become delivered at
                // status 2; group messages are only refreshed in the UI, since their per-member
                // states come from the delivery events above.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                    if (dbMessage != null && dbMessage.isIncoming())
                        break;

                    ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());

                    if (dbMessage != null) {
                        if (!dbMessage.isGroup()) {
                            dbMessage.setUnread(false);
                            dbMessage.setDelivered(true);
                            dbMessage.setStatus(2);
                            getConversationManager().updateMessage(dbMessage);
                        }
                        notifyMessageUpdated(dbMessage);
                    }
                    break;
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_NOT_USER:
                    // The addressee uses no account: the message is not resent, and the open chat
                    // offers to send it as an SMS.
                    if (dbMessage != null) {
                        dbMessage.setStatus(-5);
                        getConversationManager().updateMessage(dbMessage);
                        Intent notUser = new Intent("com.zalrebex.runo.NOT_ZANGI_USER");
                        notUser.putExtra("com.zalrebex.runo.SERIALIZABLE_OBJECT", dbMessage);
                        context.sendBroadcast(notUser);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each call starts its own short-lived thread. The conversation is resolved from the message's
     * convId, which fixes the base type and the recipient username, and the message is sent as
     * UTF-8 JSON. Any failure, including a missing conversation, is only logged; the message stays
     * undelivered so the resender picks it up again.
     */
    private void sendMessageToServer(final ZangiMessage zangiMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long convId = zangiMessage.getConvId();
                    Conversation c = conversationManager.getConversationById(convId);
                    if (c == null) {
                        throw new Exception("NO SUCH CONVERSATION id=" + convId);
                    }
                    if (c.isGroup()) {
                        zangiMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                    } else {
                        zangiMessage.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                    }
                    zangiMessage.setTo(ContactNameFormatter.getUsername(c.getJid()));

                    ZangiWrapper.sendMessage(zangiMessage.toJson().getBytes(Charset.forName("UTF-8")), null);

                    Logger.debug(LOG_TAG, "!!!!!Sending sendMessageBytes " + zangiMessage.toJson());
                } catch (Exception e) {
                    Logger.error(LOG_TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
                }
            }
        }, "sendMessageBytes Thread").start();
    }

    /**
     * Handles a seen receipt from a peer for a message this device sent. A status below 2 is
     * raised to 2 first. When SHOW_SEEN is on (default true), a group member other than this
     * device gets a seen-info row at status 3, and a message not yet marked seen is marked and
     * announced with an INST_SEEN broadcast.
     */
    private void handleSeenMessage(InstantMessage instMessage) {
        ZangiMessage dbMessage = getConversationManager().getMessageById(instMessage.getMsgId());
        if (dbMessage != null) {
            if (dbMessage.getMsgStatus() < 2) {
                dbMessage.setStatus(2);
                dbMessage.setDelivered(true);
                getConversationManager().updateMessage(dbMessage);
                notifyMessageUpdated(dbMessage);
            }
            boolean displaySeenState = getConfigurationService().getBoolean("SHOW_SEEN", true);
            if (displaySeenState) {
                if (dbMessage.isGroup() && instMessage.getFrom() != null) {
                    // Group receipts carry "member/chat"; only the member part is used.
                    String from = instMessage.getFrom().split("/")[0];
                    if (!getLocalJid().equals(from)) {
                        MessageSeenInfo info = getConversationManager().getSeenInfo(dbMessage.getMsgId(), from);
                        if (info != null) {
                            boolean update = info.getStatus() != 3;
                            if (update) {
                                getConversationManager().updateSeenInfo(new MessageSeenInfo(dbMessage.getMsgId(), dbMessage.getChat(), from, 3, System.currentTimeMillis()));
                            }
                        } else {
                            getConversationManager().addSeenInfo(new MessageSeenInfo(dbMessage.getMsgId(), dbMessage.getChat(), from, 3, System.currentTimeMillis()));
                        }
                    }
                }
                if (!dbMessage.isSeen()) {
                    getConversationManager().setMessagesSeen(dbMessage.getFrom(), dbMessage.getMsgId());
                    Intent zangiIntentUnseen = new Intent("com.zalrebex.runo.INST_SEEN");
                    zangiIntentUnseen.putExtra("com.zalrebex.runo.c_jid", dbMessage.getChat());
                    zangiIntentUnseen.putExtra("msgId", dbMessage.getMsgId());
                    context.sendBroadcast(zangiIntentUnseen);
                }
            }
        }
    }

    /**
     * Runs when the server confirms a seen receipt this device sent; setSeenDelivered is what the
     * seen resender checks through isSeenDelivered to stop retrying.
     */
    private void markSeenLocally(InstantMessage receivedMessage) {
        boolean displaySeenState = getConfigurationService().getBoolean("SHOW_SEEN", true);
        if (displaySeenState) {
            ZangiMessage msg = getConversationManager().getMessageById(receivedMessage.getMsgId());
            if (msg != null) {
                String from = receivedMessage.getFrom();
                String msgId = receivedMessage.getMsgId();
                if (from != null && msgId != null) {
                    getConversationManager().setSeenDelivered(from, msgId);
                }
            }
        }
    }

    @Override
    public void downloadFile(final ZangiMessage message) {
        if (!ZangiApplication.haveStoragePermission(CoreEngine.getInstance().getCurrentActivity(), true)) {
            onFileLoadFailed(message);
            return;
        }

        Logger.debug(LOG_TAG, "Start downloading " + message.getMsgId());

        message.setStatus(-3);
        getConversationManager().updateMessage(message);
        startDownload(message);
    }

    /**
     * The UI gets the whole message plus its chat, sender username and time.
     */
    private void notifyMessageReceived(ZangiMessage aMessage) {
        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_RECEIVED");
        intent.putExtra("message", aMessage);
        intent.putExtra("com.zalrebex.runo.c_jid", aMessage.getChat());
        intent.putExtra("username", ContactNameFormatter.getUsername(aMessage.getFrom()));
        intent.putExtra("time", aMessage.getTime());
        context.sendBroadcast(intent);
    }

    /**
     * Carries only ids; receivers reload the message from the store.
     */
    private void notifyMessageUpdated(ZangiMessage aMessage) {
        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_UPDATE");
        intent.putExtra("com.zalrebex.runo.c_jid", aMessage.getChat());
        intent.putExtra("msgId", aMessage.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Tells the UI that one message id now stands in place of another in the given chat, as when a
     * thumbnail becomes its full media message.
     */
    private void notifyMessageReplaced(String oldMsgId, String newMsgId, String jid) {
        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_REPLACE");
        intent.putExtra("com.zalrebex.runo.c_jid", jid);
        intent.putExtra("msgId1", oldMsgId);
        intent.putExtra("msgId2", newMsgId);
        context.sendBroadcast(intent);
    }


    private void notifyMessagesReplaced(ZangiMessage oldMessage, ZangiMessage newMessage) {
        notifyMessageReplaced(oldMessage.getMsgId(), newMessage.getMsgId(), oldMessage.getChat());
    }

    /**
     * Gives the UI the transfer id together with both the message id and its rel, so a thumbnail
     * and its full message can both be matched.
     */
    private void notifyTransferIdCreated(ZangiMessage message) {
        Logger.info(LOG_TAG, "tarnsferIdCreated msgId = " + message.getMsgId() + "relId = " + message.getRel());
        Intent intent = new Intent("com.zalrebex.runo.TRANSFER_ID_CREATED_RECEIVER");
        intent.putExtra("com.zalrebex.runo.c_jid", message.getChat());
        intent.putExtra("msgId", message.getMsgId());
        intent.putExtra("relId", message.getRel());
        intent.putExtra("trId", message.getFileTransferId());
        context.sendBroadcast(intent);
    }

    /**
     * Sent after a download has replaced the file or thumbnail on disk, so any cached image for
     * that message id is dropped.
     */
    private void notifyCacheRemoval(String key) {
        Logger.info(LOG_TAG, "CACHE_onReceive msgId = " + key);
        Intent intent = new Intent("com.zalrebex.runo.REMOVE_FROM_CACHE_RECEIVER");
        intent.putExtra("msgId", key);
        context.sendBroadcast(intent);
    }

    private void notifyMessageSend(ZangiMessage aMessage) {
        Intent intent = new Intent("com.zalrebex.runo.XMPP_MESSAGES_SEND");
        intent.putExtra("com.zalrebex.runo.c_jid", aMessage.getChat());
        intent.putExtra("msgId", aMessage.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Status -5 marks the file as failed; it is persisted and the UI refreshed.
     */
    public void onFileLoadFailed(ZangiMessage message) {
        Logger.error(LOG_TAG, "File loading fail " + message.getMsgId());
        message.setStatus(-5);
        getConversationManager().updateMessage(message);
        notifyMessageUpdated(message);
    }

    /**
     * Same as onFileLoadFailed but with status -6, used when an incoming file is not downloaded.
     */
    public void onFileStorageFailed(ZangiMessage message) {
        Logger.error(LOG_TAG, "File loading fail " + message.getMsgId());
        message.setStatus(-6);
        getConversationManager().updateMessage(message);
        notifyMessageUpdated(message);
    }

    @Override
    public ZangiMessage createLocationMessage(String info, boolean isGroup, String chat_id) {
        if (currentConversation != null && currentConversation.getJid() != null) {
            return createLocationMessageTo(currentConversation.getJid(), info, isGroup, chat_id);
        }
        return null;
    }

    @Override
    public ZangiMessage createLocationMessageTo(final String chat_id, String info, boolean isGroup, String messageText) {
        final ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(chat_id);
        zangiMessage.setChat(chat_id);
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setPersonal(chat_id.equals(getLocalJid()));

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);

        zangiMessage.setMsg(messageText);
        zangiMessage.setMsgInfo(info);

        zangiMessage.setMsgTypeByInt(3);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);

        if (!zangiMessage.isPersonal()) {
            sendMessage(zangiMessage);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getEngine().isConnected()) {
                    getConversationManager().processLocationMessage(zangiMessage);
                }
                notifyMessageSend(zangiMessage);
            }
        };
        ZangiApplication.getMainExecutorService().execute(r);

        return zangiMessage;
    }


    /**
     * Resends every group change still marked pending, one per change, at most one every 200 ms.
     * Changes stay pending until handleGroupEvent or handleGroupInstMessage clears them on the
     * server's confirmation, so a change whose request was lost is sent again on the next check.
     * The check is skipped while disconnected.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            if (!getEngine().isConnected() || !ZangiApplication.isNetworkConnected()) {
                Logger.debug(LOG_TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            Logger.info(LOG_TAG, "GroupCheckThread check start");
            synchronized (groupCheckLock) {
                Logger.info(LOG_TAG, "GroupCheckThread locked state");
                List<Conversation> conversations = conversationManager.getGroupConversations();
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        for (GroupChatInfo.GroupChangeType change : conversation.getGroupInfo().getChanges()) {
                            synchronized (this) {
                                try {
                                    this.wait(200); //limit updates to 5/sec
                                } catch (InterruptedException e) {
                                    Logger.error(LOG_TAG, e.getMessage());
                                }
                            }
                            switch (change) {
                                case INFO_NEEDED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group INFO needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendGroupInfo(conversation);
                                    break;
                                case GROUP_CREATED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group CREATE needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendCreateGroup(conversation);
                                    break;
                                case MEMBER_ADDED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group JOIN needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendInviteMembers(conversation.getGroupInfo());
                                    break;
                                case MEMBER_REMOVED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group LEAVE needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendLeaveFromGroup(conversation);
                                    break;
                                case NAME_CHANGED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendChangeGroupName(conversation);
                                    break;
                                case AVATAR_CHANGED:
                                    Logger.info(LOG_TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getGroupInfo().getTitle());
                                    uploadGroupAvatar(conversation, false);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered with the wrapper in the constructor; passes every message event to the service's
     * onMessageEvent.
     */
    static class MessageEventForwarder implements MessageEventListener {
        private final MessagingService owner;

        private MessageEventForwarder(MessagingService owner) {
            this.owner = owner;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            owner.onMessageEvent(event);
        }
    }

    private static class InstanceHolder {
        private final static MessagingService instance = new MessagingService();
    }

    /**
     * The mapper ignores unknown JSON fields and accepts backslash escapes of any character and
     * raw control characters, so loosely formed bodies still parse. The event forwarder is
     * registered here, so the service receives events from the moment it is built.
     */
    public MessagingService() {

        jsonMapper = new ObjectMapper();
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        this.context = ZangiApplication.getContext();

        conversationManager = CoreEngine.getInstance().getConversationManager();
        fileTransferStore = new FileTransferStore(this);
        conversationIdStore = new GroupTransferProvider();
    }

    @Override
    public ZangiMessage createTextMessage(final String chat_id, final String messageText, boolean isGroup) {

        final ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(chat_id);
        zangiMessage.setChat(chat_id);
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setPersonal(chat_id.equals(getLocalJid()));
        zangiMessage.setMsg(messageText);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setMsgTypeByInt(0);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);

        if (!zangiMessage.isPersonal()) {
            sendMessage(zangiMessage);
        }
        notifyMessageSend(zangiMessage);

        return zangiMessage;
    }

    @Override
    public ZangiMessage createStickerMessage(String jid, String stickerUrl, boolean group) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(jid);
        zangiMessage.setChat(jid);
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setPersonal(jid.equals(getLocalJid()));
        zangiMessage.setMsgInfo(stickerUrl);

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(group);

        zangiMessage.setMsgTypeByInt(5);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);

        if (!zangiMessage.isPersonal()) {
            sendMessage(zangiMessage);
        }
        notifyMessageSend(zangiMessage);

        return zangiMessage;
    }

    @Override
    public void sendFileToCurrentChat(final String filePath, final boolean isGroup) {
        if (currentConversation != null && currentConversation.getJid() != null) {
            createStickerMessage(currentConversation.getJid(), filePath, isGroup);
        }
    }

    @Override
    public void sendFileMessage(final ZangiMessage zangiMessage) {
        zangiMessage.setFrom(getLocalJid());
        try {
            String fromPath = zangiMessage.getFilePath();
            if (zangiMessage.getMsgTypeOrdinal() == 1) {
                //save
                String savePath = zangiMessage.getMsgId() + zangiMessage.getFileName();
                FileTypeUtils.copyImageFile(this.context, fromPath, savePath).booleanValue();
                zangiMessage.createThumbnails(this.context);
            }
            if (zangiMessage.getMsgTypeOrdinal() == 2) {
                zangiMessage.createThumbnails(this.context);
            }
            File file = new File(zangiMessage.getTmpFilePath());
            zangiMessage.setFileSize(file.length());
            zangiMessage.setExtra(fromPath);
            zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
            String msgInfo = FileTypeUtils.createThumbnailInfo(zangiMessage);
            if (msgInfo != null) {
                zangiMessage.setMsgInfo(msgInfo);
                zangiMessage.setMsg(zangiMessage.getFileDescription()); //setting file description
                boolean isPersonal = zangiMessage.getTo().equals(zangiMessage.getFrom());
                zangiMessage.setPersonal(isPersonal);
                // A message to this device's own jid is only stored, never uploaded.
                if (zangiMessage.isPersonal()) {
                    long time = System.currentTimeMillis();
                    zangiMessage.setTime(time);
                    storeOutgoingMessage(zangiMessage);
                    notifyMessageSend(zangiMessage);
                } else {
                    zangiMessage.setStatus(-2);
                    switch (zangiMessage.getMsgType()) {

                        // Images and videos are sent as a thumbnail message first; the full
                        // message is created when that thumbnail's upload completes.
                        case IMAGE:
                        case VIDEO: {
                            sendMediaWithThumbnail(zangiMessage);
                            break;
                        }
                        default: {
                            // A message resent after a failure is already stored, so it is updated
                            // instead of added twice.
                            ZangiMessage dbMsg = getConversationManager().getMessageById(zangiMessage.getMsgId());
                            if (dbMsg == null) {
                                long time = System.currentTimeMillis();
                                zangiMessage.setTime(time);
                                storeOutgoingMessage(zangiMessage);
                            } else {
                                getConversationManager().updateMessage(zangiMessage);
                            }
                            notifyMessageSend(zangiMessage);
                            uploadMessageFile(zangiMessage);
                        }
                    }
                }
            } else {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
        } catch (Exception e) {
            onFileLoadFailed(zangiMessage);
            Logger.error(LOG_TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Creates the thumbnail companion (ordinal 19 for images, 20 for videos) with a new id from
     * the current time and links the two by rel in both directions. Only the thumbnail is stored,
     * sent and uploaded here; when its upload finishes, UploadCallback calls
     * convertThumbToFullMessage, which turns the stored thumbnail into the full message using the
     * id kept in its rel.
     */
    private void sendMediaWithThumbnail(ZangiMessage zangiMessage) {
        if (zangiMessage != null) {
            ZangiMessage thumbMsg = new ZangiMessage();
            thumbMsg.setIncoming(false);
            long time = System.currentTimeMillis();
            thumbMsg.setTime(time);
            zangiMessage.setTime(time);
            StringBuilder message_id = new StringBuilder("msgId");
            message_id.append(time + "");
            final String msgId = message_id.toString();
            thumbMsg.setMsgId(msgId);
            zangiMessage.setRel(thumbMsg.getMsgId());
            thumbMsg.setFrom(zangiMessage.getFrom());
            thumbMsg.setTo(zangiMessage.getTo());
            thumbMsg.setChat(zangiMessage.getChat());
            thumbMsg.setMsgInfo(zangiMessage.getMsgInfo());
            thumbMsg.setByteData(zangiMessage.getByteData());
            thumbMsg.setMsg(zangiMessage.getMsg());
            switch (zangiMessage.getMsgType()) {
                case IMAGE:
                    thumbMsg.setMsgTypeByInt(19);
                    break;
                case VIDEO:
                    thumbMsg.setMsgTypeByInt(20);
                    break;
                default:
                    break;
            }
            thumbMsg.setRel(zangiMessage.getMsgId());
            thumbMsg.setMsgInfo(zangiMessage.getMsgInfo());
            thumbMsg.setFilePath(zangiMessage.getFilePath());
            thumbMsg.setExtra(zangiMessage.getFilePath());
            thumbMsg.setFileRemotePath(zangiMessage.getFileRemotePath());
            thumbMsg.setFileSize(zangiMessage.getFileSize());
            thumbMsg.setGroup(zangiMessage.isGroup());
            thumbMsg.setBaseType(zangiMessage.getBaseType());

            storeOutgoingMessage(thumbMsg);
            sendMessage(thumbMsg);
            uploadMessageFile(thumbMsg);
            notifyMessageSend(thumbMsg);
        }
    }

    /**
     * Returns the message named by this message's rel only when it is a thumbnail companion; null
     * for a null argument, a missing rel target or a non-thumbnail.
     */
    private ZangiMessage findExistingThumbnail(ZangiMessage zangiMessage) {
        ZangiMessage thumbnail = null;
        if (zangiMessage != null) {
            ZangiMessage rel = getConversationManager().getMessageById(zangiMessage.getRel());
            if (rel != null && rel.isThumbnailMessage()) {
                thumbnail = rel;
            }
        }
        return thumbnail;
    }

    @Override
    public void sendAudioFile(final ZangiMessage zangiMessage) {
        zangiMessage.setFrom(getLocalJid());
        try {
            String fromPath = zangiMessage.getFilePath();
            if (zangiMessage.getMsgTypeOrdinal() == 4) {
                String savePath = zangiMessage.getMsgId() + zangiMessage.getFileName();
                FileTypeUtils.saveAudioFile(savePath, true);
            }
            File file = new File(fromPath);
            zangiMessage.setFileSize(file.length());
            zangiMessage.setExtra(fromPath);
            zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
            boolean isPersonal = zangiMessage.getTo().equals(zangiMessage.getFrom());
            zangiMessage.setPersonal(isPersonal);

            ZangiMessage dbMsg = getConversationManager().getMessageById(zangiMessage.getMsgId());
            if (dbMsg == null) {
                long time = System.currentTimeMillis();
                zangiMessage.setTime(time);
                storeOutgoingMessage(zangiMessage);
            } else {
                getConversationManager().updateMessage(zangiMessage);
            }
            notifyMessageSend(zangiMessage);
            if (!zangiMessage.isPersonal()) {
                uploadMessageFile(zangiMessage);
                zangiMessage.setStatus(-2);
            }
        } catch (Exception e) {
            onFileLoadFailed(zangiMessage);
            Logger.error(LOG_TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }


    @Override
    public void sendFile(final ZangiMessage zangiMessage) {
        zangiMessage.setFrom(getLocalJid());
        try {
            String fromPath = zangiMessage.getFilePath();
            File file = new File(zangiMessage.getFilePath());
            zangiMessage.setFileSize(file.length());
            zangiMessage.setExtra(fromPath);
            zangiMessage.setFileRemotePath(zangiMessage.getFrom() + "/" + zangiMessage.getMsgId());
            boolean isPersonal = zangiMessage.getFrom().equals(zangiMessage.getTo());
            zangiMessage.setPersonal(isPersonal);

            ZangiMessage dbMsg = getConversationManager().getMessageById(zangiMessage.getMsgId());
            if (dbMsg == null) {
                long time = System.currentTimeMillis();
                zangiMessage.setTime(time);
                storeOutgoingMessage(zangiMessage);
            } else {
                getConversationManager().updateMessage(zangiMessage);
            }

            notifyMessageSend(zangiMessage);
            if (!zangiMessage.isPersonal()) {
                zangiMessage.setStatus(-2);
                uploadMessageFile(zangiMessage);
            }
        } catch (Exception e) {
            onFileLoadFailed(zangiMessage);

            Logger.error(LOG_TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    @Override
    public void uploadMessageFile(final ZangiMessage message) {
        Logger.debug(LOG_TAG, "Start uploading " + message.getMsgId());
        message.setStatus(-2);
        getConversationManager().updateMessage(message);
        fileTransferStore.upload(message, new UploadCallback(message));
    }


    /**
     * Turns an uploaded thumbnail into its full message. With a thumbnail "msgId200" whose rel is
     * "msgId100", the stored message becomes "msgId100" with rel "msgId200", status -1, not
     * delivered, and type IMAGE or VIDEO to match the thumbnail kind. It is stored under the new
     * id and sent, the UI is told to replace the old id, and the thumbnail row is deleted last. A
     * thumbnail already deleted by the user stops the conversion.
     */
    public void convertThumbToFullMessage(ZangiMessage zm) {
        String thumbPath = zm.getTmpFilePath();
        File oldThumb = new File(thumbPath);
        if (oldThumb.exists()) {
            oldThumb.delete();
        }

        final String remoteId = zm.getRel();
        final String msgId = zm.getMsgId();

        ZangiMessage zangiMessage = getConversationManager().getMessageById(msgId);
        if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG)) {
            return;
        }

        if (zangiMessage.isGroup()) {
            zangiMessage.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        } else {
            zangiMessage.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        }
        zangiMessage.setRel(zangiMessage.getMsgId());
        zangiMessage.setMsgId(remoteId);
        zangiMessage.setDelivered(false);
        zangiMessage.setStatus(-1);
        zangiMessage.setMsgTypeByInt(zangiMessage.getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE) ? ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal());

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageReplaced(msgId, remoteId, zangiMessage.getChat());
        getConversationManager().deleteMessage(msgId);
    }

    /**
     * Sends the message's confirm JSON as a delivery receipt; a failure is logged and not retried.
     */
    public void sendDeliveryReply(ZangiMessage m) {
        try {
            Logger.debug(LOG_TAG, "!!!!!DeliveredReply" + m.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(m.toConfirmJson());
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean startMessaging() {
        this.running = true;
        context.sendBroadcast(new Intent("com.zalrebex.runo.Login"));
        fileTransferStore.start();
        startMessageResender();
        startFileReworking();
        Logger.debug(LOG_TAG, "Messaging Service started");
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (this.running) {
            Logger.debug(LOG_TAG, "MessagingService stopping");
            this.running = false;
        }
        return true;
    }

    @Override
    public void setCurrentJid(String jid) {
        Logger.debug(LOG_TAG, "!!!!!Set Current JID=" + jid);
        this.currentJid = jid;
    }

    @Override
    public void setInChat(boolean inChat) {
        this.inChat = inChat;
    }

    @Override
    public String getCurrentJid() {
        return this.currentJid;
    }

    @Override
    public void setCurrentConversation(Conversation conversation) {
        this.currentConversation = conversation;
        String cJid = getCurrentJid();
        setPendingJid(cJid);
        if (conversation == null) {
            setCurrentJid((String) null);
        } else {
            setCurrentJid(conversation.getJid());
        }
    }

    @Override
    public Conversation getCurrentConversation() {
        return this.currentConversation;
    }

    public void setPendingJid(String jid) {
        this.pendingJid = jid;
    }

    /**
     * Reads this device's username from configuration; null when none is stored.
     */
    private String getLocalJid() {
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Starts at most one resender thread, and only when undelivered messages exist. Its waits step
     * through 1000, 3000, 5000 and 10000 ms and then stay at 10000, or at backgroundRetryDelay
     * (60000) while the app is in the background. Each pass resends every undelivered message
     * older than 500 ms while connected, and the loop ends when a pass finds none.
     */
    public void startMessageResender() {
        String username = getLocalJid();
        List<ZangiMessage> undeliveredMessages = getConversationManager().getUndeliveredMessages(username);
        Logger.debug(LOG_TAG, "!!!!!Is resending check count " + undeliveredMessages.size());
        if (!undeliveredMessages.isEmpty()) {
            if (!messageResending) {
                messageResending = true;
                final List<Integer> resendTimes = new ArrayList<>();

                resendTimes.add(1000);
                resendTimes.add(3000);
                resendTimes.add(5000);
                resendTimes.add(10000);

                messageResenderThread = new Thread("Message Resender Thread") {
                    @Override
                    public void run() {
                        setPriority(Thread.MIN_PRIORITY);
                        Logger.debug(LOG_TAG, "!!!!!Is resending " + messageResending);
                        int index = 0;
                        while (messageResending && running) {
                            try {
                                Logger.debug(LOG_TAG, "!!!!!resending time" + resendTimes.get(index));
                                synchronized (this) {
                                    // The background delay applies only after the index has
                                    // reached its last step, so the first three retries keep their
                                    // short waits.
                                    if (ZangiApplication.isAppInBackground() && index == 3) {
                                        this.wait(backgroundRetryDelay);
                                    } else {
                                        this.wait(resendTimes.get(index));
                                    }
                                }
                                if (messageResending && index < 3) {
                                    index++;
                                }
                                // The index has already advanced, so a disconnected pass still
                                // moves the back-off toward its last step.
                                if (!getEngine().isConnected()) {
                                    Logger.debug(LOG_TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                                    continue;
                                }
                                List<ZangiMessage> messagesForResend = getConversationManager().getUndeliveredMessages(username);
                                // Pauses 500 ms before a file message and 50 ms before any other,
                                // spacing out the sends.
                                for (ZangiMessage zm : messagesForResend) {
                                    if (zm.isFileMessage()) {
                                        synchronized (this) {
                                            this.wait(500l);
                                        }
                                    } else {
                                        synchronized (this) {
                                            this.wait(50l);
                                        }
                                    }

                                    Logger.debug(LOG_TAG, "!!!!!Check status for message " + zm.toJson());

                                    // Messages from the last 500 ms are skipped, as they were just
                                    // sent by sendMessage.
                                    if (getEngine().isConnected() && (Math.abs(System.currentTimeMillis() - zm.getTime())) > 500l) {
                                        sendMessageToServer(zm);
                                    }
                                }
                                messageResending = !messagesForResend.isEmpty();
                                if (!messageResending) {
                                    Logger.debug(LOG_TAG, "!!!!!resending no undelivered items");
                                }
                            } catch (Exception e) {
                                Logger.error(LOG_TAG, e.getMessage(), e);
                            }
                        }
                        // Clearing the reference lets wakeResenders start a fresh thread on the
                        // next connection.
                        messageResenderThread = null;
                    }
                };
                messageResenderThread.start();
            }
        }
    }

    /**
     * Retries one seen receipt until the store shows it delivered. Only the first call while a
     * loop runs takes effect, so its remoteJid and msgIdToResend are the ones retried; later calls
     * while seenResending is true start nothing. The back-off is the same as the message
     * resender's.
     */
    public void startSeenResender(final String remoteJid, final String msgIdToResend) {
        List<ZangiMessage> unseenMessages = getConversationManager().getUnseenMessages(remoteJid);
        if (!unseenMessages.isEmpty()) {
            if (!seenResending) {
                seenResending = true;
                final List<Integer> resendTimes = new ArrayList<>();

                resendTimes.add(1000);
                resendTimes.add(3000);
                resendTimes.add(5000);
                resendTimes.add(10000);

                seenResenderThread = new Thread("Seen Resender Thread") {
                    @Override
                    public void run() {
                        setPriority(Thread.MIN_PRIORITY);
                        Logger.debug(LOG_TAG, "!!!!!Seen resending " + seenResending);
                        int index = 0;
                        while (seenResending && running) {
                            try {
                                synchronized (this) {
                                    if (ZangiApplication.isAppInBackground() && index == 3) {
                                        this.wait(backgroundRetryDelay);
                                    } else {
                                        this.wait(resendTimes.get(index));
                                    }
                                }
                                if (seenResending && index < 3) {
                                    index++;
                                }
                                if (!getEngine().isConnected()) {
                                    Logger.debug(LOG_TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                                    continue;
                                }
                                List<ZangiMessage> messagesForResend = getConversationManager().getUnseenMessages(remoteJid);
                                ZangiMessage zm = null;
                                for (ZangiMessage zangiMessage : messagesForResend) {
                                    if (zangiMessage.getMsgId().equals(msgIdToResend)) {
                                        zm = zangiMessage;
                                    }
                                }
                                // The message is no longer unseen, for example because the unread
                                // was deleted, so retrying stops.
                                if (zm == null) {
                                    //unread deleted
                                    seenResending = false;
                                    continue;
                                }
                                // The server confirmed this receipt through markSeenLocally, so
                                // retrying stops.
                                if (zm.isSeenDelivered()) {
                                    seenResending = false;
                                    continue;
                                }
                                MessageSeen msgSeen = new MessageSeen();
                                msgSeen.setFrom(remoteJid);
                                msgSeen.setMsgId(zm.getMsgId());
                                String message;
                                try {
                                    message = jsonMapper.writeValueAsString(msgSeen);
                                } catch (Exception e) {
                                    Logger.error(LOG_TAG, e.getMessage(), e);
                                    return;
                                }
                                Logger.debug(LOG_TAG, "!!!!!Seen resending time" + resendTimes.get(index));
                                ZangiWrapper.sendMessageSeen(message);
                            } catch (Exception e) {
                                Logger.error(LOG_TAG, e.getMessage(), e);
                            }
                        }
                    }
                };
                seenResenderThread.start();
            }
        }
    }

    @Override
    public void sendSeenForConversation(final String jid, boolean checkVisibility, final boolean onlyLast) {
        if (getConfigurationService().getBoolean("SHOW_SEEN", true) && (!checkVisibility || !inChat && !ZangiApplication.isAppInBackground()) && jid != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    List<ZangiMessage> unseen = getConversationManager().getUnseenMessages(jid);
                    if (onlyLast) {
                        if (unseen.size() > 0) {
                            ZangiMessage last = unseen.get(unseen.size() - 1);
                            String from = last.getFrom();
                            String seenFrom = last.isGroup() && !from.contains("/") ? from + "/" + last.getChat() : from;
                            sendMessageSeen(seenFrom, last.getMsgId());
                        }
                    } else {
                        for (ZangiMessage message : unseen) {
                            String from = message.getFrom();
                            if (message.isGroup() && !from.contains("/")) {
                                from = from + "/" + message.getChat();
                            }
                            sendMessageSeen(from, message.getMsgId());
                        }
                    }
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    /**
     * Returns false when disconnected or when serializing fails; otherwise sends the receipt,
     * starts the seen resender for it, and returns true only for a positive result from the
     * wrapper.
     */
    public boolean sendMessageSeen(String from, String msgId) {
        boolean isSent = false;
        if (!getEngine().isConnected()) {
            Logger.debug(LOG_TAG, "!!!!!send message seen skipping engine NOT CONNECTED");
        } else {
            MessageSeen msgSeen = new MessageSeen();
            msgSeen.setFrom(from);
            msgSeen.setMsgId(msgId);
            String message;
            try {
                message = jsonMapper.writeValueAsString(msgSeen);
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage(), e);
                return isSent;
            }
            Logger.debug(LOG_TAG, "!!!!!send message seen to=" + from);
            int ret = ZangiWrapper.sendMessageSeen(message);
            startSeenResender(from, msgId);
            if (ret > 0) {
                isSent = true;
            }
        }
        return isSent;
    }

    @Override
    public void sendOwnOnlineStatus() {
        if (getEngine().isConnected()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String onlineData = null;
                    try {
                        boolean showStatus = getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true));
                        OnlineStatus onlineStat = new OnlineStatus(showStatus);
                        onlineData = jsonMapper.writeValueAsString(onlineStat);
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, e.getMessage(), e);
                    }
                    ZangiWrapper.sendUserStatus(onlineData);
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    @Override
    public void requestCurrentUserStatus() {
        if (getCurrentJid() == null || getCurrentJid().length() == 0) {
            return;
        }
        if (getCurrentConversation().isGroup()) {
            return;
        }
        if (getEngine().isConnected()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String jid = getCurrentJid();
                    if (jid != null && jid.length() != 0) {
                        try {
                            InstMessageRequestStatus status = new InstMessageRequestStatus(jid);
                            String message = jsonMapper.writeValueAsString(status);
                            ZangiWrapper.requestUserStatus(message);
                        } catch (Exception e) {
                            Logger.error(LOG_TAG, e.getMessage(), e);
                        }
                    }
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    @Override
    public void requestUserStatus(final String jid) {
        if (!TextUtils.isEmpty(jid) && getEngine().isConnected()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        InstMessageRequestStatus status = new InstMessageRequestStatus(jid);
                        String message = jsonMapper.writeValueAsString(status);
                        ZangiWrapper.requestUserStatus(message);
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, e.getMessage(), e);
                    }
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    @Override
    public void sendTypingState(final boolean isTyping) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (isTyping || typingSent) {
                    if (!getEngine().isConnected()) {
                        Logger.debug(LOG_TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    } else {
                        String from = getCurrentJid();
                        Logger.debug(LOG_TAG, "Send typing to " + from + isTyping);
                        if (from != null) {
                            if (getConfigurationService().getBoolean("SHOW_TYPING", true)) {
                                typingSent = isTyping;
                                InstMessageRequestStatus status = new InstMessageRequestStatus(from);
                                String message = null;
                                try {
                                    message = jsonMapper.writeValueAsString(status);
                                } catch (Exception e) {
                                    Logger.error(LOG_TAG, e.getMessage(), e);
                                }
                                ZangiWrapper.sendTyping(message, isTyping); //isTyping = true, isNotTyping = false;
                            }
                        }
                    }
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(r);
    }

    @Override
    public void storeOutgoingMessage(ZangiMessage message) {
        if (message.getTo() != null && message.getTo().length() != 0) {
            try {
                boolean isMessageToSelf = message.isPersonal();
                if (!isMessageToSelf) {
                    message.setUnread(true);
                } else {
                    message.setStatus(3);
                    message.setSeen(true);
                    message.setDelivered(true);
                    message.setUnread(false);
                }
                getConversationManager().addMessage(message);
            } catch (NullPointerException e) {
                Logger.error(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null without storing when the message has no id. The recipient is set to this
     * device, and a positive sender time is shifted by the engine's time offset, so 1000 with an
     * offset of 50 is stored as 1050; a missing or zero time becomes the local current time.
     */
    private Conversation storeMessageAndGetConversation(ZangiMessage zangiMessage) {
        Conversation c = null;
        String msgId = zangiMessage.getMsgId();
        if (msgId != null) {
            zangiMessage.setTo(getLocalJid());
            if (zangiMessage.getTime() != null && zangiMessage.getTime() > 0l) {
                zangiMessage.setTime(zangiMessage.getTime() + CoreEngine.getTimeOffset());
            } else {
                zangiMessage.setTime(System.currentTimeMillis());
            }
            c = getConversationManager().addMessage(zangiMessage);
        }
        return c;
    }

    /**
     * Factory only: builds a generic file message (ordinal 6) without a sender, storing or
     * sending; the send methods set the sender to this device later.
     */
    public static ZangiMessage createFileMessage(final String filePath, String fileDesc, String chat_id, boolean isGroup, String msgInfo) {
        ZangiMessage zangiMessage = new ZangiMessage();

        long time = System.currentTimeMillis();
        zangiMessage.setTo(chat_id);
        zangiMessage.setChat(chat_id);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsg(fileDesc);
        zangiMessage.setMsgInfo(msgInfo);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(6);
        return zangiMessage;
    }

    /**
     * Factory only: builds an image message (ordinal 1), with chat_id_prop stored as the file
     * description; nothing is stored or sent.
     */
    public static ZangiMessage createImageMessage(String chat_id, final String filePath, String chat_id_prop, boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();

        long time = System.currentTimeMillis();
        zangiMessage.setTo(chat_id);
        zangiMessage.setChat(chat_id);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        zangiMessage.setMsgTypeByInt(1);
        zangiMessage.setFileDescription(chat_id_prop);
        return zangiMessage;
    }
    /**
     * Factory only: builds a video message (ordinal 2), with chat_id_prop stored as the file
     * description; nothing is stored or sent.
     */
    public static ZangiMessage createVideoMessage(String chat_id, final String filePath, String chat_id_prop, boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();

        long time = System.currentTimeMillis();
        zangiMessage.setTo(chat_id);
        zangiMessage.setChat(chat_id);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        zangiMessage.setMsgTypeByInt(2);
        zangiMessage.setFileDescription(chat_id_prop);
        return zangiMessage;
    }

    @Override
    public int sendMessage(final ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0) {
            Logger.error(LOG_TAG, "Jid not specified!!!!!" + message.toJson());
            return -1;
        }
        Logger.debug(LOG_TAG, "!!!!!Sending sendMessagePacket " + message.toJson());
        if (getEngine().isConnected()) {
            sendMessageToServer(message);
        }
        startMessageResender();
        return -1;
    }

    private void notifyMemoryFull() {
        Intent intent = new Intent("com.zalrebex.runo.FULL_MEMORY");
        context.sendBroadcast(intent);
    }

    /**
     * Only the compression states are broadcast, with progress, state, message id and type; the
     * transfer states are ignored here.
     */
    public void onMediaConvertState(int progress, MediaConvertState state, String msgId, int messageType) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                Intent intent = new Intent("com.zalrebex.runo.MEDIA_FILE_CONVERT");
                intent.putExtra("com.zalrebex.runo.MEDIA_FILE_PROGRESS", progress);
                intent.putExtra("com.zalrebex.runo.MEDIA_FILE_STATE", state);
                intent.putExtra("com.zalrebex.runo.MESSAGE_ID", msgId);
                intent.putExtra("com.zalrebex.runo.MESSAGE_TYPE", messageType);
                context.sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes an incoming file: records the transfer id, builds thumbnails, reads video duration,
     * sets status 2, persists and broadcasts, and asks the media scanner to index the file.
     */
    private class DownloadCallback implements TransferCallback {
        ZangiMessage message;

        DownloadCallback(ZangiMessage m) {
            this.message = m;
        }

        @Override
        public void onTransferCreated(int id) {
            conversationManager.updateFileTransferId(this.message.getMsgId(), id);
            this.message.setFileTransferId(id);
            notifyMessageUpdated(this.message);
            notifyTransferIdCreated(this.message);
        }

        @Override
        public void onTransferProgress(int id, long progress) {
        }

        @Override
        public void onTransferComplete(final int loadId, String path) {

            final int[] duration = new int[1];
            duration[0] = 0;
            this.message.setFilePath(path);
            // For images a thumbnail of THUMB_SIZE is decoded from the downloaded file and saved
            // in the thumbnail folder under fileLock; a failure is logged and the message still
            // completes with duration 0.
            if (this.message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    synchronized (fileLock) {
                        Bitmap b = FileTypeUtils.decodeBitmap(this.message.getFilePath(), FileTypeUtils.THUMB_SIZE);
                        FileTypeUtils.saveBitmap(FilePaths.THUMB_DIR + this.message.getFileName(), b);
                    }
                } catch (IOException ioe) {
                    Logger.error(LOG_TAG, "IOException = " + ioe.toString());
                }
                this.message.setFileDuration(0);
                notifyCacheRemoval(this.message.getMsgId());

            } else if (this.message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                try {
                    Bitmap fullSizeThumb = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap tmpBitmap = FileTypeUtils.resizeBitmap(fullSizeThumb, FileTypeUtils.THUMB_SIZE, context);
                    FileTypeUtils.saveBitmap(message.getThumbPath(), tmpBitmap);
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e.toString());
                }
                notifyCacheRemoval(this.message.getMsgId());

                MediaPlayer mp = MediaPlayer.create(context, Uri.parse(this.message.getFilePath()));
                if (mp != null) {
                    duration[0] = mp.getDuration();
                    mp.release();
                }
                this.message.setFileDuration(duration[0]);
                notifyCacheRemoval(this.message.getMsgId());
            } else {
                this.message.setFileDuration(0);
            }

            this.message.setStatus(2);
            getConversationManager().updateMessage(this.message);
            notifyMessageUpdated(this.message);

            final File file = new File(this.message.getFilePath());
            new MediaScanListener(context, file);
            this.message.getMsgType();
            // Status 2 is stored first; if isValidFile then fails, the message is marked -5 and
            // the UI refreshed again.
            if (!this.message.isValidFile()) {
                Logger.error(LOG_TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                this.message.setStatus(-5);
                getConversationManager().updateMessage(this.message);
                notifyMessageUpdated(this.message);
            }
        }

        @Override
        public void onTransferFailed(int id) {
            onFileLoadFailed(this.message);
        }

        /**
         * Marks the message -5 and persists it without a UI broadcast, unlike onFileLoadFailed.
         */
        @Override
        public void onTransferAborted() {
            this.message.setStatus(-5);
            getConversationManager().updateMessage(this.message);
        }

        @Override
        public void onTransferError(int id, Object error) {
            onFileLoadFailed(this.message);
        }

        @Override
        public void onLowMemory(int id) {
            notifyMemoryFull();
        }
    }

    /**
     * Finishes an outgoing file: records the transfer id, then either sends the message now that
     * its file is uploaded or turns an uploaded thumbnail into its full message.
     */
    private class UploadCallback implements TransferCallback {
        ZangiMessage message;

        UploadCallback(ZangiMessage m) {
            this.message = m;
        }

        @Override
        public void onTransferCreated(int id) {
            conversationManager.updateFileTransferId(this.message.getMsgId(), id);
            this.message.setFileTransferId(id);
            notifyTransferIdCreated(this.message);
        }

        @Override
        public void onTransferProgress(int id, long progress) {
        }

        @Override
        public void onTransferComplete(int id, String path) {
            long start = System.currentTimeMillis();
            ZangiMessage.MessageType type = this.message.getMsgType();
            // IMAGE and VIDEO delete their temporary thumbnail and fall through into default,
            // which sets the remote path "from/msgId" and status -1 and sends the message. The
            // THUMB cases come after default in the text but still match their own labels.
            switch (type) {
                case IMAGE:
                case VIDEO:
                    //FILE THUMB
                    String thumbPath = this.message.getTmpFilePath();
                    File oldThumb = new File(thumbPath);
                    if (oldThumb.exists()) {
                        oldThumb.delete();
                    }
                default:
                    Logger.debug("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + start);
                    this.message.setFileRemotePath(this.message.getFrom() + "/" + this.message.getMsgId());
                    this.message.setStatus(-1);
                    getConversationManager().updateMessage(this.message);
                    notifyMessageUpdated(this.message);
                    sendMessage(this.message);
                    Logger.debug("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + (System.currentTimeMillis() - start));
                    break;
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                    convertThumbToFullMessage(this.message);
                    break;
            }
        }

        @Override
        public void onTransferFailed(int id) {
            onFileLoadFailed(this.message);
        }

        @Override
        public void onTransferAborted() {
            this.message.setStatus(-5);
            getConversationManager().updateMessage(this.message);
        }

        @Override
        public void onTransferError(int id, Object error) {
            onFileLoadFailed(this.message);
        }

        @Override
        public void onLowMemory(int id) {
            notifyMemoryFull();
        }
    }

    /**
     * Two seconds after start-up, recovers file messages that never finished. Status -4 fails; -3
     * and -2 are checked against the stored transfer state: canceled or failed transfers fail,
     * completed images and videos go to status 0, completed thumbnails are converted, unknown ones
     * restart from scratch, and any other state is resumed. Status -5 or -1 is also marked failed.
     */
    private void startFileReworking() {
        new Thread("message files Rework Thread") {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);

                synchronized (this) {
                    try {
                        this.wait(2000);
                    } catch (InterruptedException e) {
                        Logger.error(LOG_TAG, getName() + "InterruptedException " + e.toString());
                    }
                }
                List<ZangiMessage> undeliveredFiles = getConversationManager().getUndeliveredFileMessages();
                Logger.info(LOG_TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());

                for (ZangiMessage m : undeliveredFiles) {
                    if (m.isFileMessage()) {
                        if (m.getMsgStatus() == -4) {
                            onFileLoadFailed(m);
                            Logger.info(LOG_TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");

                        } else if (m.getMsgStatus() == -3 || m.getMsgStatus() == -2) {
                            TransferState state = fileTransferStore.getTransferState(m.getFileTransferId());
                            Logger.info(LOG_TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ transferState =  " + state.name());
                            switch (state) {
                                case PENDING_CANCEL:
                                case CANCELED:
                                case FAILED:
                                    onFileLoadFailed(m);
                                    break;
                                case COMPLETED:
                                    ZangiMessage.MessageType type = m.getMsgType();
                                    switch (type) {
                                        case IMAGE:
                                        case VIDEO:
                                            m.setStatus(0);
                                            getConversationManager().updateMessage(m);
                                            break;

                                        case THUMB_IMAGE:
                                        case THUMB_VIDEO:
                                            convertThumbToFullMessage(m);
                                            break;
                                    }
                                    break;
                                case UNKNOWN:
                                    if (m.getMsgStatus() == -3) {
                                        downloadFile(m);
                                    } else if (m.getMsgStatus() == -2) {

                                        uploadMessageFile(m);
                                    }
                                    break;
                                default:
                                    resumeFileTransfer(m);
                                    break;
                            }
                        } else if (m.getMsgStatus() == -5 || m.getMsgStatus() == -1) {
                            onFileLoadFailed(m);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Connects to the Android media scanner, scans the given file once connected, and disconnects
     * when the scan finishes.
     */
    class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        private File file;
        private MediaScannerConnection connection;

        public MediaScanListener(Context context, File file) {
            this.file = file;
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            this.connection.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.connection.disconnect();
        }

    }

    /**
     * Starts a GroupCheckThread only while the service runs; the thread itself also checks the
     * connection.
     */
    public void startGroupCheck() {
        if (running) {
            new GroupCheckThread().start();
        }
    }

    /**
     * Requests the server's info for the group; nothing is sent when the JSON cannot be built.
     */
    private void sendGroupInfo(Conversation conversation) {
        GroupChatInfo info = conversation.getGroupInfo();
        String message = ZangiGroupChatJson.toJsonString(GroupChatInfo.toJson(info));
        if (message != null) {
            ZangiWrapper.sendChatGroupINFO(message);
        }
    }

    @Override
    public void createGroup(Conversation conversation) {
        if (conversation != null) {
            GroupChatInfo info = conversation.getGroupInfo();
            if (info != null) {
                info.addChange(GroupChatInfo.GroupChangeType.GROUP_CREATED);
                conversationManager.updateGroupChanges(info);
                conversation.setGroupInfo(info);
                sendCreateGroup(conversation);
                Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getJid());
                conversationManager.addConversation(conversation);
                broadcastGroupRoomEvent(info.getRoomUid(), "com.zalrebex.runo.GROUP_CHAT_CREATED");
            }
        }
    }

    private void sendCreateGroup(Conversation conversation) {
        String message = ZangiGroupChatJson.toJsonString(GroupChatInfo.toJson(conversation.getGroupInfo()));
        ZangiWrapper.sendCreateGroup(message);
    }


    @Override
    public void leaveGroup(Conversation conversation, boolean deleteHistory) {
        if (conversation != null) {
            GroupChatInfo info = conversation.getGroupInfo();
            if (info != null) {
                if (deleteHistory) {
                    info.removeMember(new GroupMember(getLocalJid(), GroupMember.GroupMemberType.GROUP_USER));
                    conversationManager.updateGroupInfo(info);
                    broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
                    sendLeaveMessage(conversation);
                    getConversationManager().deleteConversation(conversation);
                } else {
                    info.removeMember(new GroupMember(getLocalJid(), GroupMember.GroupMemberType.GROUP_USER));
                    conversationManager.updateGroupInfo(info);
                    broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM");
                    sendLeaveMessage(conversation);
                }
            }
        }
    }

    @Override
    public void deleteMessages(List<ZangiMessage> messages) {
        ZangiMessage lastMessage = getConversationManager().getLastMessage(currentConversation.getJid());
        for (ZangiMessage message : messages) {
            boolean isSending = true;

            if (message.isFileMessage() && message.isInSendingProcess()) {
                isSending = cancelFileTransfer(message.getMsgId());
            }
            if (isSending) {
                ZangiMessage zangiMessage = new ZangiMessage();

                zangiMessage.setTo(message.getChat());
                zangiMessage.setChat(message.getChat());
                zangiMessage.setFrom(message.getFrom());
                zangiMessage.setIncoming(false);
                zangiMessage.setGroup(message.isGroup());

                zangiMessage.setMsgTypeByInt(23);
                zangiMessage.setMsgInfo(getLocalJid());
                zangiMessage.setMsg("");
                zangiMessage.setRel(message.getMsgId());

                long time = System.currentTimeMillis();

                StringBuilder message_id = new StringBuilder("msgId");
                message_id.append(time + "");

                String msgId = message_id.toString();
                zangiMessage.setMsgId(msgId);
                // The request reuses the original message's time and conversation id;
                // sendMessageToServer resolves its recipient from that conversation id.
                zangiMessage.setTime(message.getTime());
                zangiMessage.setConvId(message.getConvId());

                storeOutgoingMessage(zangiMessage);
                sendMessage(zangiMessage);

                message.setMsgTypeByInt(24);
                message.setMsgInfo(getLocalJid());
                message.setMsg("");

                getInstance().getConversationManager().updateEditedMessage(message);
                broadcastEditOrDelete(message.getMsgId(), true);
                if (lastMessage.getId() == message.getId()) {
                    notifyMessageUpdated(message);
                }
            }
        }
    }

    /**
     * Sends only the room uid, which is enough to leave.
     */
    private void sendLeaveFromGroup(Conversation conversation) {
        ZangiGroupChatJson zangiGroupChatJson = new ZangiGroupChatJson();
        zangiGroupChatJson.setRoomUid(conversation.getGroupInfo().getRoomUid());
        String message = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        ZangiWrapper.sendLeaveFromGroup(message);
    }

    @Override
    public void kickMember(Conversation conversation, GroupMember groupMember) {
        if (conversation != null) {
            GroupChatInfo info = conversation.getGroupInfo();
            if (groupMember != null && info != null) {
                info.removeMember(groupMember);
                conversationManager.updateGroupInfo(info);
                broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_KICK_USER");
                sendKickMessage(conversation, groupMember);
            }
        }
    }

    @Override
    public void addMember(Conversation conversation, GroupMember groupMember) {
        if (conversation != null) {
            Conversation storedConversation = conversationManager.getConversationById(Long.valueOf(conversation.getConversationId()));
            GroupChatInfo info = storedConversation.getGroupInfo();
            info.addMember(groupMember);
            conversationManager.updateGroupInfo(info);
            broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_JOIN_ROOM");
            sendJoinMessage(conversation, groupMember);
        }
    }

    private void sendInviteMembers(GroupChatInfo info) {
        String message = ZangiGroupChatJson.toJsonString(GroupChatInfo.toJson(info));
        ZangiWrapper.sendInviteMembersToJoinGroup(message);
    }

    @Override
    public void changeGroupName(Conversation conversation, String name) {
        if (conversation != null) {
            GroupChatInfo info = conversation.getGroupInfo();
            if (info != null) {
                info.setTitle(name);
                Logger.debug(LOG_TAG, "Group CHANGE_ROOM grid=" + info.getRoomUid());
                conversationManager.updateGroupInfo(info);
                broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM");
                sendChangeRoomMessage(conversation, info);
            }
        }
    }

    private void sendChangeGroupName(Conversation conversation) {
        ZangiGroupChatJson zangiGroupChatJson = new ZangiGroupChatJson();
        zangiGroupChatJson.setRoomUid(conversation.getGroupInfo().getRoomUid());
        zangiGroupChatJson.setTitle(conversation.getGroupInfo().getTitle());
        String message = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        ZangiWrapper.sendChangeGroupName(message);
    }

    @Override
    public void uploadGroupAvatar(final Conversation conversation, final boolean forceSilent) {
        GroupChatInfo info = conversation.getGroupInfo();
        info.addChange(GroupChatInfo.GroupChangeType.AVATAR_CHANGED);
        conversationManager.updateGroupInfo(info);
        Logger.debug(LOG_TAG, "uploading group avatars");
        conversationIdStore.upload(conversation, new TransferCallback() {
            @Override
            public void onTransferCreated(int id) {
            }

            @Override
            public void onTransferProgress(int id, long progress) {

            }

            @Override
            public void onTransferComplete(int id, String key) {
                if (key.endsWith("avatar.png") || key.endsWith("avatar")) {
                    if (forceSilent) {
                        conversation.getGroupInfo().setUpdateTime(100L);
                    } else {
                        Logger.debug(LOG_TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getGroupInfo().getRoomUid());
                        conversation.getGroupInfo().removeChange(GroupChatInfo.GroupChangeType.AVATAR_CHANGED);
                        conversationManager.updateGroupChanges(conversation.getGroupInfo());
                        sendAvatarChangedMessage(conversation, conversation.getGroupInfo());
                    }
                }
            }

            @Override
            public void onTransferFailed(int id) {

            }

            @Override
            public void onTransferAborted() {

            }

            @Override
            public void onTransferError(int id, Object error) {

            }

            @Override
            public void onLowMemory(int id) {
                notifyMemoryFull();
            }
        });
    }

    /**
     * Downloads the group avatar through conversationIdStore and, when the completed key ends in
     * "avatar.png" or "avatar", broadcasts that the room avatar changed.
     */
    public void uploadGroupAvatarAndBroadcast(final Conversation conversation) {
        conversationIdStore.download(conversation, new TransferCallback() {
            @Override
            public void onTransferCreated(int id) {
            }

            @Override
            public void onTransferProgress(int id, long progress) {

            }

            @Override
            public void onTransferComplete(int id, String key) {
                if (key.endsWith("avatar.png") || key.endsWith("avatar")) {
                    broadcastGroupEvent(conversation, "com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM_AVA");
                }
            }

            @Override
            public void onTransferFailed(int id) {

            }

            @Override
            public void onTransferAborted() {

            }

            @Override
            public void onTransferError(int id, Object error) {

            }

            @Override
            public void onLowMemory(int id) {
                notifyMemoryFull();
            }
        });
    }

    private void broadcastEditOrDelete(String msgId, boolean isDelete) {
        Intent intent = new Intent("com.zalrebex.runo.SEND_EDIT_OR_DELETE_BROADCAST");
        intent.putExtra("com.zalrebex.runo.SEND_EDIT_OR_DELETE_MSG_ID", msgId);
        intent.putExtra("com.zalrebex.runo.SEND_EDIT_OR_DELETE_MSG_ID_IS_DELETE", isDelete);
        context.sendBroadcast(intent);
    }

    private void broadcastGroupEvent(Conversation conversation, String event) {
        Intent intent = new Intent(event);
        intent.putExtra("com.zalrebex.runo.GROUP_CHAT_ROOMID", conversation.getGroupInfo().getRoomUid());
        intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
        context.sendBroadcast(intent);
    }

    /**
     * Uses the room id as both the room extra and the chat jid extra, for when only the room uid
     * is known.
     */
    private void broadcastGroupRoomEvent(String roomId, String event) {
        Intent intent = new Intent(event);
        intent.putExtra("com.zalrebex.runo.GROUP_CHAT_ROOMID", roomId);
        intent.putExtra("com.zalrebex.runo.c_jid", roomId);
        context.sendBroadcast(intent);
    }

    /**
     * Applies group-control messages to local group state and returns the same message. A group
     * whose title is missing gets INFO_NEEDED and an info request. By ordinal: 9 removes the
     * member named in msgInfo, 8 adds one, 12 sets the title from msgInfo, 11 downloads the new
     * avatar, 13 removes a kicked member; each change is stored and broadcast.
     */
    private ZangiMessage processGroupMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            boolean isSelfInfo = false;
            String from = zangiMessage.getFrom();
            String chat_id = zangiMessage.getChat();
            if (zangiMessage.getFrom().contains(getLocalJid())) {
                isSelfInfo = true;
            }

            Conversation groupConversation = conversationManager.getConversationByJid(chat_id);
            String title = groupConversation.getGroupInfo().getTitle();
            if (title == null || title.equals("")) {
                GroupChatInfo info = groupConversation.getGroupInfo();
                Logger.debug(LOG_TAG, "Group INFO needed gr_name=" + info.getRoomUid());
                info.addChange(GroupChatInfo.GroupChangeType.INFO_NEEDED);
                conversationManager.updateGroupInfo(info);
                sendGroupInfo(groupConversation);
            }

            // This device's own leave broadcasts a leave event and returns early when at most one
            // member remains; its own plain text (ordinal 0) is returned untouched.
            if (isSelfInfo && zangiMessage.getMsgTypeOrdinal() == 9) {
                broadcastGroupRoomEvent(chat_id, "com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM");
                if (conversationManager.getConversationByJid(chat_id).getGroupInfo().getMembers().size() <= 1) {
                    return zangiMessage;
                }
            } else if (isSelfInfo && zangiMessage.getMsgTypeOrdinal() == 0) {
                return zangiMessage;
            }

            // Display name of the sender: a contact name, else a profile's "first last" or first
            // name alone, else "+" and the sender, so a sender "555" with no contact or profile
            // gives "+555". For joins (ordinal 8) it names the joined member from msgInfo instead.
            String userInfo = "";
            ZangiContact cnt = CoreEngine.getInstance().getContactService().getContact(zangiMessage.getFrom());
            if (cnt != null) {
                userInfo = cnt.getName();
            } else {
                Profile profile = CoreEngine.getInstance().getProfileService().getProfile(zangiMessage.getFrom());
                if (profile != null) {
                    if (!StringUtils.isNullOrEmpty(profile.getFirstName()) && !StringUtils.isNullOrEmpty(profile.getLastName())) {
                        userInfo = profile.getFirstName() + " " + profile.getLastName();
                    } else if (!StringUtils.isNullOrEmpty(profile.getFirstName())) {
                        userInfo = profile.getFirstName();
                    } else {
                        userInfo = "+" + zangiMessage.getFrom();
                    }
                } else {
                    userInfo = "+" + zangiMessage.getFrom();
                }
            }

            if (zangiMessage.getMsgTypeOrdinal() == 8) {
                userInfo = "";
                cnt = CoreEngine.getInstance().getContactService().getContact(zangiMessage.getMsgInfo());
                if (cnt != null) {
                    userInfo = cnt.getName();
                } else {
                    userInfo = "+" + zangiMessage.getMsgInfo();
                }
            }

            boolean userInfoIsSelf = userInfo.contains(getLocalJid());

            if (zangiMessage.getMsgTypeOrdinal() == 9) {
                if (!isSelfInfo) {
                    GroupMember groupMember = new GroupMember(zangiMessage.getMsgInfo(), GroupMember.GroupMemberType.GROUP_USER);
                    groupConversation.getGroupInfo().removeMember(groupMember);
                    conversationManager.updateGroupInfo(groupConversation.getGroupInfo());
                }
                Logger.debug(LOG_TAG, "Group LEAVE room needed gr_name=" + groupConversation.getGroupInfo().getTitle());
                broadcastGroupEvent(groupConversation, "com.zalrebex.runo.GROUP_CHAT_LEAVE_ROOM");
            } else if (zangiMessage.getMsgTypeOrdinal() == 8) {
                if (!isSelfInfo) {
                    GroupMember groupMember = new GroupMember(zangiMessage.getMsgInfo(), GroupMember.GroupMemberType.GROUP_USER);
                    groupConversation.getGroupInfo().addMember(groupMember);
                    conversationManager.updateGroupInfo(groupConversation.getGroupInfo());
                    broadcastGroupEvent(groupConversation, "com.zalrebex.runo.GROUP_CHAT_JOIN_ROOM");
                }
                Logger.debug(LOG_TAG, "Group JOIN room needed gr_name=" + groupConversation.getGroupInfo().getTitle());
                // When someone else's join names this device, the group info is requested.
                if (!isSelfInfo && userInfoIsSelf) {
                    sendGroupInfo(groupConversation);
                }
            } else if (zangiMessage.getMsgTypeOrdinal() == 12) {
                if (!isSelfInfo) {
                    groupConversation.getGroupInfo().setTitle(zangiMessage.getMsgInfo());
                    conversationManager.updateGroupInfo(groupConversation.getGroupInfo());
                }
                Logger.debug(LOG_TAG, "Group CHANGE_ROOM grid=" + groupConversation.getGroupInfo().getRoomUid());
                broadcastGroupEvent(groupConversation, "com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM");
            } else if (zangiMessage.getMsgTypeOrdinal() == 11) {
                if (!isSelfInfo) {
                    uploadGroupAvatarAndBroadcast(groupConversation);
                }
                Logger.debug(LOG_TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + groupConversation.getGroupInfo().getTitle());
            } else if (zangiMessage.getMsgTypeOrdinal() == 13) {
                if (!isSelfInfo) {
                    GroupMember groupMember = new GroupMember(zangiMessage.getMsgInfo(), GroupMember.GroupMemberType.GROUP_USER);
                    groupConversation.getGroupInfo().removeMember(groupMember);
                    conversationManager.updateGroupInfo(groupConversation.getGroupInfo());
                    broadcastGroupEvent(groupConversation, "com.zalrebex.runo.GROUP_CHAT_KICK_USER");
                }
                Logger.debug(LOG_TAG, "Group LEAVE room needed gr_name=" + groupConversation.getGroupInfo().getTitle());
            }
        }
        return zangiMessage;
    }

    /**
     * CREATE confirms a group this device made: GROUP_CREATED is cleared and the conversation
     * stored again. INFO carries a group's full description: a new GroupChatInfo built from it
     * replaces the stored one, keeps the conversation's last update time, and clears INFO_NEEDED;
     * when the store reports an update, the UI is told and the avatar is fetched.
     */
    private void handleGroupInstMessage(MessageEvent messageEvent) throws IOException {
        if (messageEvent.getInstMessageType().equals(com.zalrebex.zangi.core.InstMessageType.ZLChatGroup_CREATE)) {
            ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation conversation = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid());
            Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_CREATE_INST_JID ==== " + conversation.getJid());
            GroupChatInfo info = conversation.getGroupInfo();
            info.removeChange(GroupChatInfo.GroupChangeType.GROUP_CREATED);
            Logger.debug(LOG_TAG, "Group CREATE RECEIVED needed gr_name=" + info.getTitle());
            conversation.setGroupInfo(info);
            conversationManager.addConversation(conversation);
        } else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {
            ZangiGroupChatJson zangiGroupChatJson;
            Conversation conversation;
            zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            conversation = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid());
            if (conversation == null) {
                // A room that a peer made: its conversation is made now, as a first message would.
                Conversation room = new Conversation();
                room.setGroupInfo(new GroupChatInfo(zangiGroupChatJson));
                conversationManager.addConversation(room);
                conversation = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid());
            }
            Logger.debug("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_INFO_INST_JID ==== " + conversation.getJid());
            GroupChatInfo info = null;
            info = new GroupChatInfo(zangiGroupChatJson);
            info.removeChange(GroupChatInfo.GroupChangeType.INFO_NEEDED);
            info.setUpdateTime(conversation.getLastUpdateTime());
            Logger.debug(LOG_TAG, "Group INFO RECEIVED needed gr_name=" + info.getTitle());
            boolean isAdded = conversationManager.updateGroupInfo(info);
            if (isAdded) {
                broadcastGroupRoomEvent(info.getRoomUid(), "com.zalrebex.runo.GROUP_CHAT_UPDATED");
                uploadGroupAvatarAndBroadcast(conversation);
            }
        }
    }

    /**
     * Server confirmations of group requests: each clears the pending change that GroupCheckThread
     * would otherwise resend. INVITE and JOIN both clear MEMBER_ADDED, INFO is left to
     * handleGroupInstMessage, and KICK removes every member whose type is KICKED_USER.
     */
    private void handleGroupEvent(MessageEvent messageEvent) throws IOException {
        switch (messageEvent.getInstMessageType()){
            case ZLChatGroup_INFO: break;
            case ZLChatGroup_CREATE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.GROUP_CREATED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_INVITE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.MEMBER_ADDED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_JOIN: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.MEMBER_ADDED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_LEAVE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.MEMBER_REMOVED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_CHANGE_GROUP_AVATAR: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.AVATAR_CHANGED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_CHANGENAME: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                if (info != null) {
                    info.removeChange(GroupChatInfo.GroupChangeType.NAME_CHANGED);
                    conversationManager.updateGroupChanges(info);
                }
            } break;
            case ZLChatGroup_KICK: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                GroupChatInfo info = conversationManager.getConversationByJid(zangiGroupChatJson.getRoomUid()).getGroupInfo();
                for (GroupMember member : info.getMembers()) {
                    if (member.getType() == GroupMember.GroupMemberType.KICKED_USER.ordinal()) {
                        conversationManager.removeGroupMember(member);
                    }
                }
            } break;
            default:
                break;
        }

    }

    /**
     * Builds, stores, sends and broadcasts a kick message (ordinal 13) to the room, with the
     * kicked member's username in msgInfo.
     */
    private void sendKickMessage(Conversation conversation, GroupMember groupMember) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setChat(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setMsgInfo(ContactNameFormatter.getUsername(groupMember.getJid()));

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);

        zangiMessage.setMsgTypeByInt(13);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageSend(zangiMessage);
    }

    /**
     * Same pattern for a join message (ordinal 8), with the added member's username in msgInfo.
     */
    private void sendJoinMessage(Conversation conversation, GroupMember groupMember) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setChat(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setMsgInfo(ContactNameFormatter.getUsername(groupMember.getJid()));

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);

        zangiMessage.setMsgTypeByInt(8);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageSend(zangiMessage);
    }

    /**
     * Leave message (ordinal 9), with this device's own username in msgInfo; incoming ones are
     * applied by processGroupMessage.
     */
    private void sendLeaveMessage(Conversation conversation) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setChat(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setMsgInfo(ContactNameFormatter.getUsername(getLocalJid()));

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);

        zangiMessage.setMsgTypeByInt(9);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageSend(zangiMessage);
    }

    /**
     * Rename message (ordinal 12) with the new title in msgInfo; receivers set their group title
     * from it.
     */
    private void sendChangeRoomMessage(Conversation conversation, GroupChatInfo info) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setChat(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setMsgInfo(info.getTitle());

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);

        zangiMessage.setMsgTypeByInt(12);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageSend(zangiMessage);
    }

    /**
     * Avatar-changed message (ordinal 11), with this device's username in msgInfo; receivers
     * download the new avatar.
     */
    private void sendAvatarChangedMessage(Conversation conversation, GroupChatInfo info) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setChat(conversation.getGroupInfo().getRoomUid());
        zangiMessage.setFrom(getLocalJid());
        zangiMessage.setMsgInfo(ContactNameFormatter.getUsername(getLocalJid()));

        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);

        zangiMessage.setMsgTypeByInt(11);

        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);

        StringBuilder message_id = new StringBuilder("msgId");
        message_id.append(time + "");
        String msgId = message_id.toString();

        zangiMessage.setMsgId(msgId);

        storeOutgoingMessage(zangiMessage);
        sendMessage(zangiMessage);
        notifyMessageSend(zangiMessage);
    }

    /**
     * Media conversion and transfer states; onMediaConvertState broadcasts only COMPRESSING,
     * COMPRESSED and COMPRESS_FAILED.
     */
    public enum MediaConvertState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED
    }

}
