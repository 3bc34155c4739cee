/*
 * Keeps the app's chats in one SQLite database managed through SQLiteOpenHelper: conversations,
 * their messages, per-receiver seen rows, group rooms with members, and drafts. Messages are tied
 * to their conversation by its integer row id, not by jid, so every chat lookup first turns the
 * given jid into that row id through resolveConversationRowId, which tolerates a jid with or
 * without its domain and a single chat's number. Every write method is synchronized on the
 * instance, and writes that touch several tables run in one transaction. Conversation reads put
 * together each result from four further lookups: group room, draft, unread count and last shown
 * message.
 */
package com.zalrebex.zangi.core.services;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.chat.ChatState;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageSeenInfo;

/**
 * The message store: conversations, their messages, per-receiver delivery/seen state, group rooms
 * with their members, and drafts.
 *
 * Control messages (edit and delete notices, keep-alive probes, the local unread divider) are kept
 * only until the server acknowledges them: they never show in chat pages, searches, last
 * messages or unread counts.
 */
public class ConversationManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "conversations.db";
    /**
     * onUpgrade is empty, so raising this number makes the framework call a method that leaves the
     * schema as it is.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Six tables; messages, drafts and seen rows hang off conversations, and group rooms and
     * members hang off a group conversation's jid.
     */
    private static final String T_MESSAGES = "messages";
    private static final String T_CONVERSATIONS = "conversations";
    private static final String T_GROUPS = "group_info";
    private static final String T_MEMBERS = "group_members";
    private static final String T_SEEN = "seen_info";
    private static final String T_DRAFTS = "drafts";

    // messages
    private static final String M_ID = "_id";
    /**
     * The message id from the protocol; it is UNIQUE, so addMessage looks a message up by it and
     * updates the row instead of inserting a second one.
     */
    private static final String M_MSG_ID = "msg_id";
    /**
     * Holds the _id of the conversation row, not a jid; chat queries compare it with the string
     * chatKey produces.
     */
    private static final String M_CONV_ID = "conv_id";
    /**
     * The chat jid as the message carried it or as addMessage derived it from sender or recipient.
     */
    private static final String M_CHAT = "chat";
    private static final String M_FROM = "from_jid";
    private static final String M_TO = "to_jid";
    private static final String M_MSG = "msg";
    private static final String M_MSG_INFO = "msg_info";
    private static final String M_REL = "rel";
    private static final String M_EXTRA = "extra";
    /**
     * Stored as the MessageType ordinal, so the HIDDEN_TYPES, MEDIA_TYPES and FILE_TYPES lists and
     * every stored row depend on the enum's declaration order.
     */
    private static final String M_TYPE = "msg_type";
    /**
     * Stored by enum name and turned back with valueOf in readMessage, so the stored name must
     * still be a constant of MessageBaseType.
     */
    private static final String M_BASE_TYPE = "base_type";
    /**
     * Message time; the DATE search compares it with epoch milliseconds, and paging orders by it
     * with _id as the tie-break.
     */
    private static final String M_TIME = "time";
    /**
     * Transfer and delivery state: -1 and 0 select unacknowledged outgoing messages, -4, -3 and -2
     * select files whose transfer is still running.
     */
    private static final String M_STATUS = "status";
    /**
     * 1 while an incoming message is unread; cleared by markMessagesRead and setSeenDelivered and
     * counted by the unread counters.
     */
    private static final String M_UNREAD = "unread";
    private static final String M_DELIVERED = "delivered";
    private static final String M_SEEN = "seen";
    /**
     * 1 once the seen receipt for an incoming message reached the server; getUnseenMessages
     * selects the rows still at 0.
     */
    private static final String M_SEEN_DELIVERED = "seen_delivered";
    private static final String M_INCOMING = "incoming";
    private static final String M_GROUP = "is_group";
    private static final String M_PERSONAL = "personal";
    private static final String M_EDITED = "edited";
    private static final String M_BYTE_DATA = "byte_data";
    private static final String M_FILE_SIZE = "file_size";
    private static final String M_FILE_PATH = "file_path";
    private static final String M_FILE_REMOTE_PATH = "file_remote_path";
    private static final String M_FILE_DESCRIPTION = "file_description";
    /**
     * Id of the running file transfer, written separately by updateFileTransferId.
     */
    private static final String M_FILE_TRANSFER_ID = "file_transfer_id";
    private static final String M_FILE_DURATION = "file_duration";

    // conversations
    private static final String C_ID = "_id";
    /**
     * UNIQUE, so one row per chat jid; resolveConversationRowId also finds rows by the bare user
     * part or the number.
     */
    private static final String C_JID = "jid";
    /**
     * Only single chats keep a number (groups store null), and the fallback lookup by number is
     * limited to is_group = 0.
     */
    private static final String C_NUMBER = "number";
    private static final String C_NAME = "name";
    private static final String C_EXT_ID = "ext_id";
    private static final String C_GROUP = "is_group";
    private static final String C_PERSONAL = "personal";
    /**
     * Only ever raised through MAX in addMessage and updateConversation, so an older message never
     * moves a chat down the list.
     */
    private static final String C_LAST_UPDATE = "last_update_time";
    /**
     * 0 for an unpinned chat; ordering by it DESC puts every pinned chat before every unpinned
     * one, the latest pin first.
     */
    private static final String C_PINNED_TIME = "pinned_time";
    /**
     * Mute type by enum name; an unknown name reads back as NONE.
     */
    private static final String C_MUTE = "mute_type";
    private static final String C_BACKGROUND = "background_path";

    // group rooms and members
    private static final String G_ROOM_UID = "room_uid";
    private static final String G_TITLE = "title";
    private static final String G_CHANGES = "changes";
    private static final String G_UPDATE_TIME = "update_time";
    private static final String GM_ROOM_UID = "room_uid";
    private static final String GM_JID = "jid";
    /**
     * Member type as an index into GroupMember.GroupMemberType.values(); readGroupInfo maps an
     * index outside that range to GROUP_USER.
     */
    private static final String GM_TYPE = "type";

    // seen info
    private static final String S_MSG_ID = "msg_id";
    private static final String S_CHAT = "chat";
    private static final String S_FROM = "from_jid";
    private static final String S_STATUS = "status";
    private static final String S_TIME = "time";

    // drafts
    private static final String D_CONV_ID = "conv_id";
    private static final String D_TEXT = "text";
    private static final String D_TIME = "time";

    /** Types that are never shown: unread divider, edit and delete notices, keep-alive probes. */
    private static final String HIDDEN_TYPES = "(" + ZangiMessage.MessageType.UNREAD_INFO.ordinal() + ","
            + ZangiMessage.MessageType.EDITE_MSG.ordinal() + ","
            + ZangiMessage.MessageType.DELETE_MSG.ordinal() + ","
            + ZangiMessage.MessageType.FAKE.ordinal() + ")";
    /**
     * Appended to every query that feeds a chat page, a search, a last message or an unread count.
     */
    private static final String VISIBLE = M_TYPE + " NOT IN " + HIDDEN_TYPES;

    private static final String MEDIA_TYPES = "(" + ZangiMessage.MessageType.IMAGE.ordinal() + ","
            + ZangiMessage.MessageType.VIDEO.ordinal() + ")";
    /**
     * Every type that carries a file, thumbnails included, for finding transfers that have not
     * ended.
     */
    private static final String FILE_TYPES = "(" + ZangiMessage.MessageType.IMAGE.ordinal() + ","
            + ZangiMessage.MessageType.VIDEO.ordinal() + ","
            + ZangiMessage.MessageType.VOICE.ordinal() + ","
            + ZangiMessage.MessageType.FILE.ordinal() + ","
            + ZangiMessage.MessageType.THUMB_IMAGE.ordinal() + ","
            + ZangiMessage.MessageType.THUMB_VIDEO.ordinal() + ")";

    /**
     * The helper opens or creates the file only on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public ConversationManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created; onCreate is not run again on later
        // opens.
        db.execSQL("CREATE TABLE " + T_CONVERSATIONS + " ("
                + C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + C_JID + " TEXT NOT NULL UNIQUE, "
                + C_NUMBER + " TEXT, "
                + C_NAME + " TEXT, "
                + C_EXT_ID + " INTEGER, "
                + C_GROUP + " INTEGER NOT NULL DEFAULT 0, "
                + C_PERSONAL + " INTEGER NOT NULL DEFAULT 0, "
                + C_LAST_UPDATE + " INTEGER NOT NULL DEFAULT 0, "
                + C_PINNED_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + C_MUTE + " TEXT, "
                + C_BACKGROUND + " TEXT)");
        // _id is the row id used as a tie-break for messages sharing a time and as the anchor of
        // getMessagesAround.
        db.execSQL("CREATE TABLE " + T_MESSAGES + " ("
                + M_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + M_MSG_ID + " TEXT NOT NULL UNIQUE, "
                + M_CONV_ID + " INTEGER, "
                + M_CHAT + " TEXT, "
                + M_FROM + " TEXT, "
                + M_TO + " TEXT, "
                + M_MSG + " TEXT, "
                + M_MSG_INFO + " TEXT, "
                + M_REL + " TEXT, "
                + M_EXTRA + " TEXT, "
                + M_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                + M_BASE_TYPE + " TEXT, "
                + M_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + M_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                + M_UNREAD + " INTEGER NOT NULL DEFAULT 0, "
                + M_DELIVERED + " INTEGER NOT NULL DEFAULT 0, "
                + M_SEEN + " INTEGER NOT NULL DEFAULT 0, "
                + M_SEEN_DELIVERED + " INTEGER NOT NULL DEFAULT 0, "
                + M_INCOMING + " INTEGER NOT NULL DEFAULT 0, "
                + M_GROUP + " INTEGER NOT NULL DEFAULT 0, "
                + M_PERSONAL + " INTEGER NOT NULL DEFAULT 0, "
                + M_EDITED + " INTEGER NOT NULL DEFAULT 0, "
                + M_BYTE_DATA + " BLOB, "
                + M_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
                + M_FILE_PATH + " TEXT, "
                + M_FILE_REMOTE_PATH + " TEXT, "
                + M_FILE_DESCRIPTION + " TEXT, "
                + M_FILE_TRANSFER_ID + " INTEGER NOT NULL DEFAULT 0, "
                + M_FILE_DURATION + " INTEGER NOT NULL DEFAULT 0)");
        // Serves the chat queries, which filter by conv_id and order by time.
        db.execSQL("CREATE INDEX idx_messages_conv_time ON " + T_MESSAGES + " (" + M_CONV_ID + ", " + M_TIME + ")");
        db.execSQL("CREATE TABLE " + T_GROUPS + " ("
                + G_ROOM_UID + " TEXT PRIMARY KEY, "
                + G_TITLE + " TEXT, "
                + G_CHANGES + " TEXT, "
                + G_UPDATE_TIME + " INTEGER NOT NULL DEFAULT 0)");
        // The composite key lets a jid appear once per room but in several rooms;
        // removeGroupMember without a room relies on this.
        db.execSQL("CREATE TABLE " + T_MEMBERS + " ("
                + GM_ROOM_UID + " TEXT NOT NULL, "
                + GM_JID + " TEXT NOT NULL, "
                + GM_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (" + GM_ROOM_UID + ", " + GM_JID + "))");
        // A seen row is unique per message and receiver, so a group message can hold one row for
        // each member.
        db.execSQL("CREATE TABLE " + T_SEEN + " ("
                + S_MSG_ID + " TEXT NOT NULL, "
                + S_CHAT + " TEXT, "
                + S_FROM + " TEXT NOT NULL, "
                + S_STATUS + " INTEGER NOT NULL DEFAULT 0, "
                + S_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (" + S_MSG_ID + ", " + S_FROM + "))");
        // conv_id as primary key lets writeDraft replace the draft with CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE " + T_DRAFTS + " ("
                + D_CONV_ID + " INTEGER PRIMARY KEY, "
                + D_TEXT + " TEXT, "
                + D_TIME + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    // =========================================================================================
    // Messages
    // =========================================================================================

    /**
     * Stores a new message (or updates it when its msgId is already stored) in the conversation
     * of its chat, creating the conversation when needed (a group room unknown so far gets an
     * empty GroupChatInfo marked INFO_NEEDED). Sets the message's row id and conversation id and
     * returns the conversation, or null when the message has no msgId or chat.
     */
    public synchronized Conversation addMessage(ZangiMessage message) {
        // Without a msgId the message cannot be matched or made unique, so nothing is stored.
        if (message == null || message.getMsgId() == null) {
            return null;
        }
        String chat = message.getChat();
        if (chat == null || chat.length() == 0) {
            // An incoming message belongs to the sender's chat and an outgoing one to the
            // recipient's; the chosen jid is written back so the stored row and the caller's
            // object agree.
            chat = message.isIncoming() ? message.getFrom() : message.getTo();
            message.setChat(chat);
        }
        if (chat == null) {
            return null;
        }
        SQLiteDatabase db = getWritableDatabase();
        boolean created = false;
        // Conversation row, placeholder room, message row and last-update bump commit together, so
        // a failure leaves no conversation without its message.
        db.beginTransaction();
        try {
            long convId = resolveConversationRowId(db, chat);
            // Remembered past the transaction so the broadcast is sent only for a chat that did
            // not exist before.
            created = convId < 0;
            if (created) {
                ContentValues cv = new ContentValues();
                cv.put(C_JID, chat);
                // A group chat keeps no number, which keeps it out of the number fallback in
                // resolveConversationRowId.
                cv.put(C_NUMBER, message.isGroup() ? null : chat);
                cv.put(C_GROUP, message.isGroup() ? 1 : 0);
                cv.put(C_PERSONAL, message.isPersonal() ? 1 : 0);
                // A new conversation starts at the message's own time, 0 when the message has
                // none.
                cv.put(C_LAST_UPDATE, timeOf(message));
                convId = db.insert(T_CONVERSATIONS, null, cv);
            }
            // A message for a group whose room row is missing gets a room with no title and no
            // members, marked INFO_NEEDED.
            if (message.isGroup() && !groupExists(db, chat)) {
                GroupChatInfo info = new GroupChatInfo(chat, null);
                info.addChange(GroupChatInfo.GroupChangeType.INFO_NEEDED);
                writeGroupInfo(db, info);
            }
            // Set before messageValues is built so the stored row carries the conversation row id.
            message.setConvId(convId);
            ContentValues mv = messageValues(message);
            // An already stored msgId is overwritten with every field of this message instead of
            // being inserted again, which the UNIQUE msg_id column would refuse.
            long rowId = findMessageRowId(db, message.getMsgId());
            if (rowId < 0) {
                rowId = db.insert(T_MESSAGES, null, mv);
            } else {
                db.update(T_MESSAGES, mv, M_ID + " = ?", new String[]{String.valueOf(rowId)});
            }
            message.setId(rowId);
            // MAX keeps the conversation's time from going back: with last_update 1000 and a
            // message at 800 it stays 1000; a message at 1200 raises it to 1200.
            db.execSQL("UPDATE " + T_CONVERSATIONS + " SET " + C_LAST_UPDATE + " = MAX(" + C_LAST_UPDATE + ", ?) WHERE " + C_ID + " = ?",
                    new Object[]{timeOf(message), convId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sent after endTransaction, so a receiver that reads the store at once finds the
        // committed conversation.
        if (created) {
            // An open chat that was new takes the stored conversation (with its row id).
            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.runo.UPDATE_ZANGI_CONVERSATION")
                    .putExtra("com.zalrebex.runo.c_jid", chat));
        }
        // Read back after the write so the returned conversation carries draft, unread count and
        // last message.
        return getConversationById(message.getConvId());
    }

    /** The stored message with this msgId, or null. */
    public ZangiMessage getMessageById(String msgId) {
        if (msgId == null) {
            return null;
        }
        // LIMIT 1; msg_id is unique, so at most one row matches anyway.
        List<ZangiMessage> list = queryMessages(M_MSG_ID + " = ?", new String[]{msgId}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** Writes every field of a stored message (matched by msgId); does nothing when it is not stored. */
    public synchronized void updateMessage(ZangiMessage message) {
        if (message == null || message.getMsgId() == null) {
            return;
        }
        ContentValues cv = messageValues(message);
        // A null conversation id is taken out of the values so the update keeps the stored conv_id
        // instead of writing null into it.
        if (message.getConvId() == null) {
            cv.remove(M_CONV_ID);
        }
        // Matches by msgId only; with no stored row nothing is written and nothing is inserted.
        getWritableDatabase().update(T_MESSAGES, cv, M_MSG_ID + " = ?", new String[]{message.getMsgId()});
    }

    /** Writes the text, info, type and edited flag of a stored message after an edit or a delete. */
    public synchronized void updateEditedMessage(ZangiMessage message) {
        if (message == null || message.getMsgId() == null) {
            return;
        }
        // Only these four columns change, so status, flags, time and file fields of the stored row
        // stay as they were.
        ContentValues cv = new ContentValues();
        cv.put(M_MSG, message.getMsg());
        cv.put(M_MSG_INFO, message.getMsgInfo());
        // A negative type ordinal is stored as 0, the first MessageType.
        cv.put(M_TYPE, Math.max(0, message.getMsgTypeOrdinal()));
        cv.put(M_EDITED, message.isEdited() ? 1 : 0);
        getWritableDatabase().update(T_MESSAGES, cv, M_MSG_ID + " = ?", new String[]{message.getMsgId()});
    }

    /** Keeps the id of the file transfer running for a message. */
    public synchronized void updateFileTransferId(String msgId, int transferId) {
        ContentValues cv = new ContentValues();
        cv.put(M_FILE_TRANSFER_ID, transferId);
        getWritableDatabase().update(T_MESSAGES, cv, M_MSG_ID + " = ?", new String[]{msgId});
    }

    /** Deletes a message with its delivery/seen info. */
    public synchronized void deleteMessage(String msgId) {
        if (msgId == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Seen rows go first in the same transaction as the message, so no seen row outlives
            // its message.
            db.delete(T_SEEN, S_MSG_ID + " = ?", new String[]{msgId});
            db.delete(T_MESSAGES, M_MSG_ID + " = ?", new String[]{msgId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Normalises a location message, whose info is "lat*lng" (decimal commas turned into dots,
     * spaces dropped; text defaulting to "lat, lng"), and stores it: updated when stored, added
     * otherwise. An info that does not hold two numbers is left as it is.
     */
    public synchronized void processLocationMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        String info = message.getMsgInfo();
        if (info != null) {
            // Spaces are removed and the info is split on a literal '*' (escaped, as split takes a
            // regex); "40,1 * 44,5" gives "40,1" and "44,5".
            String[] parts = info.replace(" ", "").split("\\*");
            // Anything but exactly two parts, for example no '*' or two of them, leaves the info
            // unchanged.
            if (parts.length == 2) {
                try {
                    // Decimal commas become dots before parsing: "40,1" and "44,5" become 40.1 and
                    // 44.5, stored as "40.1*44.5" and, with no text, shown as "40.1, 44.5".
                    double lat = Double.parseDouble(parts[0].replace(',', '.'));
                    double lng = Double.parseDouble(parts[1].replace(',', '.'));
                    message.setMsgInfo(lat + "*" + lng);
                    if (message.getMsg() == null || message.getMsg().length() == 0) {
                        message.setMsg(lat + ", " + lng);
                    }
                } catch (NumberFormatException e) {
                    // not a coordinate pair; stored unchanged
                }
            }
        }
        // The method is synchronized and Java locks are reentrant, so the check and the nested
        // update or add run without another synchronized writer in between.
        if (getMessageById(message.getMsgId()) != null) {
            updateMessage(message);
        } else {
            addMessage(message);
        }
    }

    /** The newest shown message of a chat, or null. */
    public ZangiMessage getLastMessage(String jid) {
        // chatKey yields "-1" for an unknown jid, which matches no row, so the result is null; _id
        // breaks ties between messages with the same time.
        List<ZangiMessage> list = queryMessages(M_CONV_ID + " = ? AND " + VISIBLE, new String[]{chatKey(jid)},
                M_TIME + " DESC, " + M_ID + " DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A page of a chat: the newest limit shown messages after skipping offset newest ones, in
     * chat order (oldest first).
     */
    public List<ZangiMessage> getMessages(String jid, int limit, int offset) {
        // SQLite reads "offset,limit" as skip offset rows, then take limit; with offset 20 and
        // limit 20 the rows 21 to 40 counted from the newest come back. Negative values are
        // clamped to 0, and limit 0 gives an empty page.
        List<ZangiMessage> list = queryMessages(M_CONV_ID + " = ? AND " + VISIBLE, new String[]{chatKey(jid)},
                M_TIME + " DESC, " + M_ID + " DESC", Math.max(0, offset) + "," + Math.max(0, limit));
        // Rows come newest first from the query; the reverse gives oldest first for display.
        Collections.reverse(list);
        return list;
    }

    /**
     * A page of a chat around one message (row id messageId): the message, up to limit shown
     * messages before it and every message after it, in chat order. Without such a message in
     * the chat it is the page getMessages(jid, limit, offset).
     */
    public List<ZangiMessage> getMessagesAround(String jid, int limit, int offset, long messageId) {
        // The anchor is looked up by row id and conversation together, so an id from another chat
        // falls back to the plain page.
        List<ZangiMessage> target = messageId > 0
                ? queryMessages(M_ID + " = ? AND " + M_CONV_ID + " = ?", new String[]{String.valueOf(messageId), chatKey(jid)}, null, "1")
                : new ArrayList<ZangiMessage>();
        if (target.isEmpty()) {
            return getMessages(jid, limit, offset);
        }
        ZangiMessage m = target.get(0);
        // The anchor's position is the pair (time, _id); before and after are split on that pair
        // so messages with the same time land on one side each.
        String time = String.valueOf(timeOf(m));
        String id = String.valueOf(m.getId());
        // Takes the limit rows closest before the anchor, newest first; with anchor (500, 42) and
        // limit 2 this could be (500, 40) and (480, 37), then reversed.
        List<ZangiMessage> before = queryMessages(M_CONV_ID + " = ? AND " + VISIBLE + " AND (" + M_TIME + " < ? OR (" + M_TIME + " = ? AND " + M_ID + " < ?))",
                new String[]{chatKey(jid), time, time, id}, M_TIME + " DESC, " + M_ID + " DESC", String.valueOf(Math.max(0, limit)));
        Collections.reverse(before);
        // No limit: the anchor (through >= on _id, and only if it is a shown type) and every later
        // shown message are returned, oldest first.
        List<ZangiMessage> after = queryMessages(M_CONV_ID + " = ? AND " + VISIBLE + " AND (" + M_TIME + " > ? OR (" + M_TIME + " = ? AND " + M_ID + " >= ?))",
                new String[]{chatKey(jid), time, time, id}, M_TIME + " ASC, " + M_ID + " ASC", null);
        // Older part first, then the anchor and newer messages, giving one list in chat order.
        before.addAll(after);
        return before;
    }

    /** Images and videos of a chat, oldest first (newest first when newestFirst is true). */
    public List<ZangiMessage> getMediaMessages(String jid, boolean newestFirst) {
        String order = newestFirst ? M_TIME + " DESC, " + M_ID + " DESC" : M_TIME + " ASC, " + M_ID + " ASC";
        // Only IMAGE and VIDEO rows, so hidden types never match here even without the VISIBLE
        // clause.
        return queryMessages(M_CONV_ID + " = ? AND " + M_TYPE + " IN " + MEDIA_TYPES, new String[]{chatKey(jid)}, order, null);
    }

    /**
     * Search in one chat (jid) or, with a null or empty jid, in all chats; newest match first.
     * MESSAGE (and NONE): text contains key; CONTACTS: sent by key (a number or jid, matched as
     * the start of the sender); DATE: key is a time in epoch ms, and the result is that day's
     * messages, or the first message after it when the day has none.
     */
    public List<ZangiMessage> searchMessages(String key, String jid, SearchType searchType) {
        // An empty key returns an empty list rather than every message.
        if (key == null || key.length() == 0) {
            return new ArrayList<ZangiMessage>();
        }
        boolean allChats = jid == null || jid.length() == 0;
        // With one chat the clause opens with a conv_id placeholder, and args puts that chat's row
        // id first so the placeholders line up.
        String chatClause = allChats ? "" : M_CONV_ID + " = ? AND ";
        // A null search type is searched as MESSAGE.
        SearchType type = searchType == null ? SearchType.MESSAGE : searchType;
        String order = M_TIME + " DESC, " + M_ID + " DESC";
        switch (type) {
            case CONTACTS: {
                // Prefix match on the sender; the key is escaped so '%', '_' and '\' in it match
                // literally: key "12" matches senders starting "12", such as "123@…".
                String like = escapeLike(key) + "%";
                return queryMessages(chatClause + VISIBLE + " AND " + M_FROM + " LIKE ? ESCAPE '\\'",
                        args(allChats, jid, like), order, null);
            }
            case DATE: {
                long time;
                try {
                    // A key that is not a whole number of milliseconds returns an empty list.
                    time = Long.parseLong(key.trim());
                } catch (NumberFormatException e) {
                    return new ArrayList<ZangiMessage>();
                }
                // Calendar.getInstance uses the device's default time zone, so the day bounds are
                // local midnights.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time);
                // The time is cut back to 00:00:00.000 of its day: 15:30 on some day becomes that
                // day's midnight.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long start = c.getTimeInMillis();
                // Adding a day through the calendar keeps the end at the next local midnight
                // across month ends and changes of day length.
                c.add(Calendar.DAY_OF_MONTH, 1);
                long end = c.getTimeInMillis();
                // Half-open range [start, end), so a message exactly at the next midnight belongs
                // to the next day.
                List<ZangiMessage> day = queryMessages(chatClause + VISIBLE + " AND " + M_TIME + " >= ? AND " + M_TIME + " < ?",
                        args(allChats, jid, String.valueOf(start), String.valueOf(end)), order, null);
                if (!day.isEmpty()) {
                    return day;
                }
                // When the day has no message, only the first shown message from the next midnight
                // on is returned, oldest first, as a one-element list.
                return queryMessages(chatClause + VISIBLE + " AND " + M_TIME + " >= ?",
                        args(allChats, jid, String.valueOf(end)), M_TIME + " ASC, " + M_ID + " ASC", "1");
            }
            case MESSAGE:
            case NONE:
            default: {
                // Substring match on the text, with the key escaped as for CONTACTS; SQLite's LIKE
                // ignores case only for ASCII letters.
                String like = "%" + escapeLike(key) + "%";
                return queryMessages(chatClause + VISIBLE + " AND " + M_MSG + " LIKE ? ESCAPE '\\'",
                        args(allChats, jid, like), order, null);
            }
        }
    }

    /**
     * Own outgoing messages not yet acknowledged by the server (status -1 or 0), oldest first;
     * the messaging service sends them again.
     */
    public List<ZangiMessage> getUndeliveredMessages(String ownUsername) {
        // Outgoing, non-personal messages whose status is -1 or 0; of the hidden types only the
        // unread divider is excluded here.
        String where = M_INCOMING + " = 0 AND " + M_PERSONAL + " = 0 AND " + M_STATUS + " IN (-1, 0) AND "
                + M_TYPE + " <> " + ZangiMessage.MessageType.UNREAD_INFO.ordinal();
        String[] args = null;
        // With an own username only rows sent by it or with no stored sender qualify; a null
        // username skips that filter.
        if (ownUsername != null) {
            where += " AND (" + M_FROM + " IS NULL OR " + M_FROM + " = ?)";
            args = new String[]{ownUsername};
        }
        // Oldest first, so a resend keeps the original order.
        return queryMessages(where, args, M_TIME + " ASC, " + M_ID + " ASC", null);
    }

    /** Messages with a file whose transfer has not ended (status -4 compressing, -3 downloading, -2 uploading). */
    public List<ZangiMessage> getUndeliveredFileMessages() {
        return queryMessages(M_TYPE + " IN " + FILE_TYPES + " AND " + M_STATUS + " IN (-4, -3, -2)", null,
                M_TIME + " ASC, " + M_ID + " ASC", null);
    }

    /**
     * Incoming messages of a chat whose seen receipt has not reached the server, oldest first.
     * The jid may be the chat or, for a group, "sender/roomUid".
     */
    public List<ZangiMessage> getUnseenMessages(String jid) {
        if (jid == null) {
            return new ArrayList<ZangiMessage>();
        }
        String where = M_INCOMING + " = 1 AND " + M_SEEN_DELIVERED + " = 0 AND " + VISIBLE + " AND ";
        String[] args;
        // A slash splits "sender/room": for "u1/r9" the conversation of "r9" is used and only
        // messages from "u1" are returned.
        int slash = jid.indexOf('/');
        if (slash >= 0) {
            where += M_CONV_ID + " = ? AND " + M_FROM + " = ?";
            args = new String[]{chatKey(jid.substring(slash + 1)), jid.substring(0, slash)};
        } else {
            where += M_CONV_ID + " = ?";
            args = new String[]{chatKey(jid)};
        }
        return queryMessages(where, args, M_TIME + " ASC, " + M_ID + " ASC", null);
    }

    /**
     * Our message msgId was seen: it and every earlier own message of its chat become seen (and
     * delivered).
     */
    public synchronized void setMessagesSeen(String from, String msgId) {
        // The message supplies the conversation and time that bound the update; an unknown msgId
        // changes nothing.
        ZangiMessage m = getMessageById(msgId);
        if (m == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(M_SEEN, 1);
        cv.put(M_DELIVERED, 1);
        // Every outgoing message of that chat with a strictly earlier time, plus the message
        // itself, is set seen and delivered.
        getWritableDatabase().update(T_MESSAGES, cv,
                M_CONV_ID + " = ? AND " + M_INCOMING + " = 0 AND (" + M_TIME + " < ? OR " + M_MSG_ID + " = ?)",
                new String[]{String.valueOf(m.getConvId()), String.valueOf(timeOf(m)), msgId});
    }

    /** The seen receipt of incoming message msgId reached the server. */
    public synchronized void setSeenDelivered(String from, String msgId) {
        ContentValues cv = new ContentValues();
        cv.put(M_SEEN, 1);
        cv.put(M_SEEN_DELIVERED, 1);
        // The seen receipt being sent means the message was read, so its unread flag is cleared
        // too.
        cv.put(M_UNREAD, 0);
        getWritableDatabase().update(T_MESSAGES, cv, M_MSG_ID + " = ?", new String[]{msgId});
    }

    /** Marks all incoming messages of a chat read. */
    public synchronized void markMessagesRead(String jid) {
        if (jid == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(M_UNREAD, 0);
        // Clears the flag on every unread incoming row of the chat, whatever its type.
        getWritableDatabase().update(T_MESSAGES, cv, M_CONV_ID + " = ? AND " + M_INCOMING + " = 1 AND " + M_UNREAD + " = 1",
                new String[]{chatKey(jid)});
    }

    /** Number of unread incoming messages of a chat. */
    public int getUnreadMessagesCount(String jid) {
        if (jid == null) {
            return 0;
        }
        // Counts only shown types, so hidden control messages never raise the badge.
        return count("SELECT COUNT(*) FROM " + T_MESSAGES + " WHERE " + M_CONV_ID + " = ? AND " + M_INCOMING + " = 1 AND "
                + M_UNREAD + " = 1 AND " + VISIBLE, new String[]{chatKey(jid)});
    }

    /** Number of chats with unread incoming messages. */
    public int getUnreadCount() {
        // DISTINCT conv_id counts chats, not messages: five unread messages across two chats give
        // 2.
        return count("SELECT COUNT(DISTINCT " + M_CONV_ID + ") FROM " + T_MESSAGES + " WHERE " + M_INCOMING + " = 1 AND "
                + M_UNREAD + " = 1 AND " + VISIBLE, null);
    }

    // =========================================================================================
    // Delivery / seen info per receiver
    // =========================================================================================

    public MessageSeenInfo getSeenInfo(String msgId, String from) {
        Cursor c = getReadableDatabase().query(T_SEEN, null, S_MSG_ID + " = ? AND " + S_FROM + " = ?",
                new String[]{msgId, from}, null, null, null, "1");
        try {
            if (c.moveToFirst()) {
                return new MessageSeenInfo(str(c, S_MSG_ID), str(c, S_CHAT), str(c, S_FROM),
                        c.getInt(c.getColumnIndexOrThrow(S_STATUS)), c.getLong(c.getColumnIndexOrThrow(S_TIME)));
            }
            return null;
        } finally {
            c.close();
        }
    }

    public synchronized void addSeenInfo(MessageSeenInfo info) {
        // Inserts, or replaces the whole row when this message and receiver already have one.
        getWritableDatabase().insertWithOnConflict(T_SEEN, null, seenValues(info), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void updateSeenInfo(MessageSeenInfo info) {
        // Changes an existing row only; with no row for this pair nothing is written.
        getWritableDatabase().update(T_SEEN, seenValues(info), S_MSG_ID + " = ? AND " + S_FROM + " = ?",
                new String[]{info.getMsgId(), info.getFrom()});
    }

    // =========================================================================================
    // Conversations
    // =========================================================================================

    /** All conversations: pinned first (latest pinned first), then by last update, newest first. */
    public List<Conversation> getConversations() {
        // Pinned chats (pinned_time above 0) come first by latest pin, the rest by latest
        // activity.
        return queryConversations(null, null, C_PINNED_TIME + " DESC, " + C_LAST_UPDATE + " DESC", null);
    }

    /** All group conversations, each with its GroupChatInfo. */
    public List<Conversation> getGroupConversations() {
        return queryConversations(C_GROUP + " = 1", null, C_PINNED_TIME + " DESC, " + C_LAST_UPDATE + " DESC", null);
    }

    /**
     * The conversation with this jid, or null. A jid matches a stored chat written with or
     * without its "@domain" part ("123" finds "123@host" and the other way round), or the stored
     * number of a single chat.
     */
    public Conversation getConversationByJid(String jid) {
        if (jid == null) {
            return null;
        }
        // Uses the same resolution as message storage, so "123" and "123@host" reach the same row.
        long id = resolveConversationRowId(getReadableDatabase(), jid);
        return id < 0 ? null : getConversationById(id);
    }

    /** The conversation with this row id, or null. */
    public Conversation getConversationById(Long id) {
        if (id == null) {
            return null;
        }
        List<Conversation> list = queryConversations(C_ID + " = ?", new String[]{String.valueOf(id)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** The most recently updated conversation, or null. */
    public Conversation getLastConversation() {
        // Ordered by last update only, so a pinned chat is not preferred.
        List<Conversation> list = queryConversations(null, null, C_LAST_UPDATE + " DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a conversation (inserted, or updated when its jid is stored), with its group room
     * and draft; sets its row id.
     */
    public synchronized void addConversation(Conversation conversation) {
        if (conversation == null || conversation.getJid() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = conversationValues(conversation);
            // A jid written with or without its domain updates the existing row; the jid column is
            // then rewritten with the form given here.
            long id = resolveConversationRowId(db, conversation.getJid());
            if (id < 0) {
                // conversationValues leaves out a time of 0, so a new row would get the column
                // default 0; the current time is used instead.
                if (conversation.getLastUpdateTime() == 0) {
                    cv.put(C_LAST_UPDATE, System.currentTimeMillis());
                }
                id = db.insert(T_CONVERSATIONS, null, cv);
            } else {
                db.update(T_CONVERSATIONS, cv, C_ID + " = ?", new String[]{String.valueOf(id)});
            }
            conversation.setConversationId(id);
            // The room row is replaced and its member list is rewritten from the given info.
            if (conversation.getGroupInfo() != null) {
                writeGroupInfo(db, conversation.getGroupInfo());
            }
            // A null or empty draft text deletes the stored draft, so storing a conversation
            // without draft clears it.
            writeDraft(db, id, conversation.getDraftText());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the changeable state of a stored conversation (name, contact, pin, mute, background,
     * draft); with received true its last update becomes the time of its newest message.
     */
    public synchronized void updateConversation(Conversation conversation, boolean received) {
        if (conversation == null) {
            return;
        }
        Long id = conversation.getConversationId();
        // A conversation without a row id is found by its jid; when neither leads to a row nothing
        // is written.
        if (id == null && conversation.getJid() != null) {
            long rowId = resolveConversationRowId(getReadableDatabase(), conversation.getJid());
            id = rowId < 0 ? null : rowId;
        }
        if (id == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = conversationValues(conversation);
            // The jid is taken out so the stored jid stays as it is, whatever form the caller
            // holds.
            cv.remove(C_JID);
            db.update(T_CONVERSATIONS, cv, C_ID + " = ?", new String[]{String.valueOf(id)});
            if (received) {
                // last_update becomes the larger of its current value and the newest message time;
                // IFNULL gives 0 for a chat with no messages, so the value stays.
                db.execSQL("UPDATE " + T_CONVERSATIONS + " SET " + C_LAST_UPDATE + " = MAX(" + C_LAST_UPDATE
                        + ", IFNULL((SELECT MAX(" + M_TIME + ") FROM " + T_MESSAGES + " WHERE " + M_CONV_ID + " = ?), 0)) WHERE "
                        + C_ID + " = ?", new Object[]{id, id});
            }
            // The draft is written, or deleted when empty, in the same transaction as the
            // conversation.
            writeDraft(db, id, conversation.getDraftText());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Keeps (or, for an empty text, drops) the unfinished text of a conversation. */
    public synchronized void storeIncompleteText(Long conversationId, String text) {
        if (conversationId == null) {
            return;
        }
        writeDraft(getWritableDatabase(), conversationId, text);
    }

    /** Deletes a conversation with its messages, seen info, draft and group room. */
    public synchronized void deleteConversation(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Long id = conversation.getConversationId();
        if (id == null && conversation.getJid() != null) {
            long rowId = resolveConversationRowId(db, conversation.getJid());
            id = rowId < 0 ? null : rowId;
        }
        if (id == null) {
            return;
        }
        // Read before the delete to learn whether the stored row is a group and so has a room to
        // remove.
        Conversation stored = getConversationById(id);
        String room = null;
        // The room uid from the caller's group info wins; otherwise a stored group uses its own
        // jid as the room uid.
        if (conversation.getGroupInfo() != null && conversation.getGroupInfo().getRoomUid() != null) {
            room = conversation.getGroupInfo().getRoomUid();
        } else if (stored != null && stored.isGroup()) {
            room = stored.getJid();
        }
        String[] idArg = new String[]{String.valueOf(id)};
        db.beginTransaction();
        try {
            // Seen rows are found through this chat's messages, so they must be deleted while
            // those messages still exist.
            db.delete(T_SEEN, S_MSG_ID + " IN (SELECT " + M_MSG_ID + " FROM " + T_MESSAGES + " WHERE " + M_CONV_ID + " = ?)", idArg);
            db.delete(T_MESSAGES, M_CONV_ID + " = ?", idArg);
            db.delete(T_DRAFTS, D_CONV_ID + " = ?", idArg);
            if (room != null) {
                db.delete(T_MEMBERS, GM_ROOM_UID + " = ?", new String[]{room});
                db.delete(T_GROUPS, G_ROOM_UID + " = ?", new String[]{room});
            }
            // The conversation row goes last, after everything that refers to it by row id or jid.
            db.delete(T_CONVERSATIONS, C_ID + " = ?", idArg);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every conversation. */
    public synchronized void deleteAllConversations() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Clears every table in one transaction, so the store is either fully emptied or left
            // as it was.
            db.delete(T_SEEN, null, null);
            db.delete(T_MESSAGES, null, null);
            db.delete(T_DRAFTS, null, null);
            db.delete(T_MEMBERS, null, null);
            db.delete(T_GROUPS, null, null);
            db.delete(T_CONVERSATIONS, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every group conversation. */
    public synchronized void deleteAllGroupConversations() {
        // Each group is deleted in its own transaction by deleteConversation, which removes its
        // room and members too.
        for (Conversation c : getGroupConversations()) {
            deleteConversation(c);
        }
    }

    // =========================================================================================
    // Group rooms
    // =========================================================================================

    /**
     * Stores a group room: title, pending changes, update time and the member list (replaced as
     * a whole). A room without a conversation gets one. Returns true when written.
     */
    public synchronized boolean updateGroupInfo(GroupChatInfo info) {
        if (info == null || info.getRoomUid() == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replaces the room row and its whole member list.
            writeGroupInfo(db, info);
            // Only an exact jid match counts here, not the domain-less or number forms used
            // elsewhere.
            if (findConversationRowId(db, info.getRoomUid()) < 0) {
                ContentValues cv = new ContentValues();
                cv.put(C_JID, info.getRoomUid());
                cv.put(C_GROUP, 1);
                cv.put(C_LAST_UPDATE, System.currentTimeMillis());
                db.insert(T_CONVERSATIONS, null, cv);
            }
            db.setTransactionSuccessful();
            // Returns from inside try; the finally block still ends the transaction, which commits
            // because it was marked successful.
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Stores only the pending changes of a group room (the room row is made when missing). */
    public synchronized void updateGroupChanges(GroupChatInfo info) {
        if (info == null || info.getRoomUid() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(G_CHANGES, changesToString(info));
        // Only the changes column is touched, so title, update time and members stay as stored.
        int n = db.update(T_GROUPS, cv, G_ROOM_UID + " = ?", new String[]{info.getRoomUid()});
        // No room row yet: one is inserted with the info's title and update time next to the
        // changes; members are not written.
        if (n == 0) {
            cv.put(G_ROOM_UID, info.getRoomUid());
            cv.put(G_TITLE, info.getTitle());
            cv.put(G_UPDATE_TIME, info.getUpdateTime());
            db.insert(T_GROUPS, null, cv);
        }
    }

    /** Removes one member from its room. */
    public synchronized void removeGroupMember(GroupMember member) {
        if (member == null || member.getJid() == null) {
            return;
        }
        if (member.getRoomUid() != null) {
            // With a room uid only that room's membership is removed.
            getWritableDatabase().delete(T_MEMBERS, GM_ROOM_UID + " = ? AND " + GM_JID + " = ?",
                    new String[]{member.getRoomUid(), member.getJid()});
        } else {
            // Without a room uid the jid is removed, with this member type, from every room that
            // lists it.
            getWritableDatabase().delete(T_MEMBERS, GM_JID + " = ? AND " + GM_TYPE + " = ?",
                    new String[]{member.getJid(), String.valueOf(member.getType())});
        }
    }

    // =========================================================================================
    // helpers
    // =========================================================================================

    private static long timeOf(ZangiMessage m) {
        // A message without time counts as 0, so it sorts before every timed message.
        return m.getTime() == null ? 0 : m.getTime().longValue();
    }

    /**
     * Puts the chat's row id before the other arguments, matching the "conv_id = ? AND" prefix
     * that searchMessages writes first.
     */
    private String[] args(boolean allChats, String jid, String... rest) {
        List<String> list = new ArrayList<String>();
        if (!allChats) {
            list.add(chatKey(jid));
        }
        Collections.addAll(list, rest);
        return list.toArray(new String[list.size()]);
    }

    private static String escapeLike(String s) {
        // Backslash is escaped first, or the backslashes added for '%' and '_' would be doubled;
        // "a_b%" becomes "a\_b\%".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String str(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // A SQL NULL comes back as Java null rather than whatever getString returns for it.
        return c.isNull(i) ? null : c.getString(i);
    }

    private static long lng(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static boolean bool(Cursor c, String column) {
        // Any non-zero integer reads as true.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }

    private int count(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // An empty result counts as 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private long findConversationRowId(SQLiteDatabase db, String jid) {
        Cursor c = db.query(T_CONVERSATIONS, new String[]{C_ID}, C_JID + " = ?", new String[]{jid}, null, null, null, "1");
        try {
            // -1 means no row; AUTOINCREMENT row ids start at 1, so it cannot clash with a real
            // id.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Row id (as a query argument) of the conversation of a chat jid; "-1" when there is none. */
    private String chatKey(String jid) {
        // "-1" is passed as an argument that no conv_id equals, so queries for an unknown or null
        // jid return nothing.
        if (jid == null) {
            return "-1";
        }
        return String.valueOf(resolveConversationRowId(getReadableDatabase(), jid));
    }

    /** Row id of the chat with this jid: exact jid, then the jid with/without "@domain", then the number. */
    private long resolveConversationRowId(SQLiteDatabase db, String jid) {
        long id = findConversationRowId(db, jid);
        if (id >= 0) {
            return id;
        }
        // The user part is everything before the first '@'; a jid without '@', or one starting
        // with it, is used whole.
        int at = jid.indexOf('@');
        String user = at > 0 ? jid.substring(0, at) : jid;
        // Matches the bare user part, any jid starting with "user@", or a single chat whose number
        // equals the given jid; for "123@host" the rows "123" and "123@other" both qualify, and
        // the lowest row id wins.
        Cursor c = db.query(T_CONVERSATIONS, new String[]{C_ID},
                C_JID + " = ? OR " + C_JID + " LIKE ? ESCAPE '\\' OR (" + C_GROUP + " = 0 AND " + C_NUMBER + " = ?)",
                new String[]{user, escapeLike(user) + "@%", jid}, null, null, C_ID + " ASC", "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private long findMessageRowId(SQLiteDatabase db, String msgId) {
        Cursor c = db.query(T_MESSAGES, new String[]{M_ID}, M_MSG_ID + " = ?", new String[]{msgId}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private boolean groupExists(SQLiteDatabase db, String roomUid) {
        Cursor c = db.query(T_GROUPS, new String[]{G_ROOM_UID}, G_ROOM_UID + " = ?", new String[]{roomUid}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Writes every column, so addMessage's update of an existing msgId replaces all stored fields
     * with this object's.
     */
    private static ContentValues messageValues(ZangiMessage m) {
        ContentValues cv = new ContentValues();
        cv.put(M_MSG_ID, m.getMsgId());
        cv.put(M_CONV_ID, m.getConvId());
        cv.put(M_CHAT, m.getChat());
        cv.put(M_FROM, m.getFrom());
        cv.put(M_TO, m.getTo());
        cv.put(M_MSG, m.getMsg());
        cv.put(M_MSG_INFO, m.getMsgInfo());
        cv.put(M_REL, m.getRel());
        cv.put(M_EXTRA, m.getExtra());
        // Negative ordinals are stored as 0, as in updateEditedMessage.
        cv.put(M_TYPE, Math.max(0, m.getMsgTypeOrdinal()));
        cv.put(M_BASE_TYPE, m.getBaseType() == null ? null : m.getBaseType().name());
        cv.put(M_TIME, timeOf(m));
        cv.put(M_STATUS, m.getMsgStatus());
        cv.put(M_UNREAD, m.isUnread() ? 1 : 0);
        cv.put(M_DELIVERED, m.isDelivered() ? 1 : 0);
        cv.put(M_SEEN, m.isSeen() ? 1 : 0);
        cv.put(M_SEEN_DELIVERED, m.isSeenDelivered() ? 1 : 0);
        cv.put(M_INCOMING, m.isIncoming() ? 1 : 0);
        cv.put(M_GROUP, m.isGroup() ? 1 : 0);
        cv.put(M_PERSONAL, m.isPersonal() ? 1 : 0);
        cv.put(M_EDITED, m.isEdited() ? 1 : 0);
        cv.put(M_BYTE_DATA, m.getByteData());
        cv.put(M_FILE_SIZE, m.getFileSize());
        cv.put(M_FILE_PATH, m.getFilePath());
        cv.put(M_FILE_REMOTE_PATH, m.getFileRemotePath());
        cv.put(M_FILE_DESCRIPTION, m.getFileDescription());
        cv.put(M_FILE_TRANSFER_ID, m.getFileTransferId());
        cv.put(M_FILE_DURATION, m.getFileDuration());
        return cv;
    }

    private static ZangiMessage readMessage(Cursor c) {
        ZangiMessage m = new ZangiMessage();
        m.setId(lng(c, M_ID));
        m.setMsgId(str(c, M_MSG_ID));
        int convIdx = c.getColumnIndexOrThrow(M_CONV_ID);
        // A NULL conv_id stays null instead of becoming 0 through getLong.
        m.setConvId(c.isNull(convIdx) ? null : c.getLong(convIdx));
        m.setChat(str(c, M_CHAT));
        m.setFrom(str(c, M_FROM));
        m.setTo(str(c, M_TO));
        m.setMsg(str(c, M_MSG));
        m.setMsgInfo(str(c, M_MSG_INFO));
        m.setRel(str(c, M_REL));
        m.setExtra(str(c, M_EXTRA));
        // Turns the stored ordinal back into the message type.
        m.setMsgTypeByInt(integer(c, M_TYPE));
        String baseType = str(c, M_BASE_TYPE);
        m.setBaseType(baseType == null ? null : ZangiMessage.MessageBaseType.valueOf(baseType));
        m.setTime(lng(c, M_TIME));
        m.setStatus(integer(c, M_STATUS));
        m.setUnread(bool(c, M_UNREAD));
        m.setDelivered(bool(c, M_DELIVERED));
        m.setSeen(bool(c, M_SEEN));
        m.setSeenDelivered(bool(c, M_SEEN_DELIVERED));
        m.setIncoming(bool(c, M_INCOMING));
        m.setGroup(bool(c, M_GROUP));
        m.setPersonal(bool(c, M_PERSONAL));
        m.setEdited(bool(c, M_EDITED));
        int dataIdx = c.getColumnIndexOrThrow(M_BYTE_DATA);
        m.setByteData(c.isNull(dataIdx) ? null : c.getBlob(dataIdx));
        m.setFileSize(lng(c, M_FILE_SIZE));
        m.setFilePath(str(c, M_FILE_PATH));
        m.setFileRemotePath(str(c, M_FILE_REMOTE_PATH));
        m.setFileDescription(str(c, M_FILE_DESCRIPTION));
        m.setFileTransferId(integer(c, M_FILE_TRANSFER_ID));
        m.setFileDuration(integer(c, M_FILE_DURATION));
        return m;
    }

    private List<ZangiMessage> queryMessages(String where, String[] args, String orderBy, String limit) {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        // A null column list selects every column, which readMessage expects.
        Cursor c = getReadableDatabase().query(T_MESSAGES, null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                list.add(readMessage(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues conversationValues(Conversation conv) {
        ContentValues cv = new ContentValues();
        cv.put(C_JID, conv.getJid());
        // Groups keep no number, matching how addMessage creates conversations.
        cv.put(C_NUMBER, conv.isGroup() ? null : conv.getPhoneNumber());
        cv.put(C_NAME, conv.getName());
        cv.put(C_EXT_ID, conv.getContactId());
        cv.put(C_GROUP, conv.isGroup() ? 1 : 0);
        cv.put(C_PERSONAL, conv.isPersonal() ? 1 : 0);
        // The time is written only when positive, so an update from an object without a time keeps
        // the stored one.
        if (conv.getLastUpdateTime() > 0) {
            cv.put(C_LAST_UPDATE, conv.getLastUpdateTime());
        }
        cv.put(C_PINNED_TIME, conv.getPinnedTime());
        cv.put(C_MUTE, conv.getMuteType().name());
        cv.put(C_BACKGROUND, conv.getBackgroundPath());
        return cv;
    }

    private List<Conversation> queryConversations(String where, String[] args, String orderBy, String limit) {
        List<Conversation> list = new ArrayList<Conversation>();
        SQLiteDatabase db = getReadableDatabase();
        // Rows are read into objects first and the cursor is closed before any further query runs.
        Cursor c = db.query(T_CONVERSATIONS, null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                Conversation conv = new Conversation();
                conv.setConversationId(lng(c, C_ID));
                conv.setJid(str(c, C_JID));
                String number = str(c, C_NUMBER);
                // The number is set only when stored, so a group keeps whatever default
                // Conversation gives it.
                if (number != null) {
                    conv.setNumber(number);
                }
                conv.setName(str(c, C_NAME));
                int extIdx = c.getColumnIndexOrThrow(C_EXT_ID);
                conv.setExtId(c.isNull(extIdx) ? null : c.getLong(extIdx));
                conv.setGroupChat(bool(c, C_GROUP));
                conv.setPersonal(bool(c, C_PERSONAL));
                conv.setLastUpdateTime(lng(c, C_LAST_UPDATE));
                conv.setPinnedTime(lng(c, C_PINNED_TIME));
                String mute = str(c, C_MUTE);
                // A null mute type keeps the object's default; an unknown name becomes NONE
                // instead of failing the whole read.
                if (mute != null) {
                    try {
                        conv.setMuteType(ChatState.ContactMuteType.valueOf(mute));
                    } catch (IllegalArgumentException e) {
                        conv.setMuteType(ChatState.ContactMuteType.NONE);
                    }
                }
                conv.setBackgroundPath(str(c, C_BACKGROUND));
                list.add(conv);
            }
        } finally {
            c.close();
        }
        // Each row costs further queries: room, draft, unread count and last message, and the last
        // two each resolve the jid again through chatKey.
        for (Conversation conv : list) {
            if (conv.isGroup()) {
                GroupChatInfo info = readGroupInfo(db, conv.getJid());
                // A group without a room row still gets a GroupChatInfo, empty and untitled, so
                // callers need not check for null.
                conv.setGroupInfo(info != null ? info : new GroupChatInfo(conv.getJid(), null));
            }
            conv.setDraftText(readDraft(db, conv.getConversationId()));
            conv.setUnreadCount(getUnreadMessagesCount(conv.getJid()));
            conv.setLastMessage(getLastMessage(conv.getJid()));
        }
        return list;
    }

    private static void writeDraft(SQLiteDatabase db, long conversationId, String text) {
        // Empty or null text removes the draft instead of storing an empty one.
        if (text == null || text.length() == 0) {
            db.delete(T_DRAFTS, D_CONV_ID + " = ?", new String[]{String.valueOf(conversationId)});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(D_CONV_ID, conversationId);
        cv.put(D_TEXT, text);
        cv.put(D_TIME, System.currentTimeMillis());
        // Replaces any earlier draft of the conversation and stamps it with the write time.
        db.insertWithOnConflict(T_DRAFTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String readDraft(SQLiteDatabase db, Long conversationId) {
        if (conversationId == null) {
            return null;
        }
        Cursor c = db.query(T_DRAFTS, new String[]{D_TEXT}, D_CONV_ID + " = ?", new String[]{String.valueOf(conversationId)},
                null, null, null, "1");
        try {
            // No draft row reads as null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String changesToString(GroupChatInfo info) {
        StringBuilder sb = new StringBuilder();
        // Change names joined by commas: a single INFO_NEEDED is stored as "INFO_NEEDED"; two
        // changes become "A,B".
        for (GroupChatInfo.GroupChangeType t : info.getChanges()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(t.name());
        }
        return sb.toString();
    }

    private static void writeGroupInfo(SQLiteDatabase db, GroupChatInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(G_ROOM_UID, info.getRoomUid());
        cv.put(G_TITLE, info.getTitle());
        cv.put(G_CHANGES, changesToString(info));
        cv.put(G_UPDATE_TIME, info.getUpdateTime());
        // Replaces the whole room row, so the title, changes and update time all take the new
        // info's values.
        db.insertWithOnConflict(T_GROUPS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Old members are deleted first, so anyone missing from the new list leaves the room.
        db.delete(T_MEMBERS, GM_ROOM_UID + " = ?", new String[]{info.getRoomUid()});
        for (GroupMember member : info.getMembers()) {
            ContentValues mv = new ContentValues();
            mv.put(GM_ROOM_UID, info.getRoomUid());
            mv.put(GM_JID, member.getJid());
            mv.put(GM_TYPE, member.getType());
            // Replace guards against the same jid listed twice, which the room-and-jid key would
            // refuse.
            db.insertWithOnConflict(T_MEMBERS, null, mv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static GroupChatInfo readGroupInfo(SQLiteDatabase db, String roomUid) {
        GroupChatInfo info = null;
        Cursor c = db.query(T_GROUPS, null, G_ROOM_UID + " = ?", new String[]{roomUid}, null, null, null, "1");
        try {
            if (c.moveToFirst()) {
                info = new GroupChatInfo(roomUid, str(c, G_TITLE));
                info.setUpdateTime(lng(c, G_UPDATE_TIME));
                String changes = str(c, G_CHANGES);
                if (changes != null && changes.length() > 0) {
                    // Each comma-separated name becomes a change again; a name no longer in the
                    // enum is skipped.
                    for (String name : changes.split(",")) {
                        try {
                            info.addChange(GroupChatInfo.GroupChangeType.valueOf(name));
                        } catch (IllegalArgumentException e) {
                            // unknown change name: dropped
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
        // Without a room row there is nothing to hold members, so they are not read.
        if (info == null) {
            return null;
        }
        GroupMember.GroupMemberType[] types = GroupMember.GroupMemberType.values();
        Cursor mc = db.query(T_MEMBERS, null, GM_ROOM_UID + " = ?", new String[]{roomUid}, null, null, null);
        try {
            while (mc.moveToNext()) {
                int t = integer(mc, GM_TYPE);
                // A stored type outside the enum's range, including a negative one, falls back to
                // GROUP_USER.
                info.addMember(new GroupMember(str(mc, GM_JID), t >= 0 && t < types.length ? types[t] : GroupMember.GroupMemberType.GROUP_USER));
            }
        } finally {
            mc.close();
        }
        return info;
    }

    private static ContentValues seenValues(MessageSeenInfo info) {
        ContentValues cv = new ContentValues();
        // Keys and values line up with the seen table; the msgId and from pair decides which row
        // addSeenInfo replaces.
        cv.put(S_MSG_ID, info.getMsgId());
        cv.put(S_CHAT, info.getChat());
        cv.put(S_FROM, info.getFrom());
        cv.put(S_STATUS, info.getStatus());
        cv.put(S_TIME, info.getTime());
        return cv;
    }
}
