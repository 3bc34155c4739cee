package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.ChatListItem;
import java.io.Serializable;

import com.zalrebex.zangi.core.model.chat.ChatState;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * One chat: a single chat with a number (jid = the peer's username or jid), a group room
 * (jid = roomUid, with its GroupChatInfo) or the personal chat with oneself. Kept by the message
 * store; the list shows pinned chats first, then by last update.
 */
public class Conversation implements Serializable, ChatListItem {

    private static final long serialVersionUID = 1L;

    /** Username of the app's own service account; its chat is the system chat. */
    private static final String SYSTEM_USERNAME = "runo";

    private Long conversationId;
    private String jid;
    private String number;
    private String name;
    private Long extId;
    private boolean groupChat;
    private boolean personal;
    private boolean newChat;
    private boolean active;
    private GroupChatInfo groupInfo;
    private String draftText;
    private String backgroundPath;
    private int unreadCount;
    private long pinnedTime;
    private long lastUpdateTime;
    private ChatState.ContactMuteType muteType = ChatState.ContactMuteType.NONE;
    private ZangiMessage lastMessage;
    private transient ZangiContact contact;

    public Conversation() {
    }

    /** Row id in the message store, null until the conversation is stored. */
    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /** True once the chat knows whom it is with (a jid). */
    public boolean isReady() {
        return jid != null && jid.length() > 0;
    }

    /** The peer's number as given; also sets the jid when none is set yet. */
    public void setNumber(String number) {
        this.number = number;
        if (!isReady() && number != null && number.length() > 0) {
            this.jid = number;
        }
    }

    /** The peer's number as given, else the user part of the jid. */
    public String getPhoneNumber() {
        if (number != null && number.length() > 0) {
            return number;
        }
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /** The peer's number in digits only (no "+", no separators); null when there is none. */
    public String getE164Number() {
        String n = getPhoneNumber();
        if (n == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.length() == 0 ? n : sb.toString();
    }

    /** The title as a number: the group title for a group, else "+" + E.164 number. */
    public String getDisplayNumber() {
        if (isGroup()) {
            return groupInfo != null && groupInfo.getTitle() != null ? groupInfo.getTitle() : jid;
        }
        String e164 = getE164Number();
        if (e164 == null) {
            return "";
        }
        return e164.length() > 0 && Character.isDigit(e164.charAt(0)) ? "+" + e164 : e164;
    }

    /** The title: group title, contact or stored name, else the display number. */
    public String getDisplayName() {
        if (isGroup()) {
            return getDisplayNumber();
        }
        if (contact != null && contact.getName() != null) {
            return contact.getName();
        }
        if (name != null && name.length() > 0) {
            return name;
        }
        return getDisplayNumber();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Device contact id of the peer (ZangiContact.getExtId()). */
    public Long getContactId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public ZangiContact getContact() {
        return contact;
    }

    /** Links the address-book contact found for this chat. */
    public void setContact(ZangiContact contact) {
        this.contact = contact;
        if (contact != null) {
            if (contact.getExtId() != null) {
                this.extId = contact.getExtId();
            }
            if (contact.getName() != null) {
                this.name = contact.getName();
            }
        }
    }

    /** Links the contact and the number this chat is with. */
    public void setContact(ZangiContact contact, String number) {
        setContact(contact);
        setNumber(number);
    }

    public boolean isGroup() {
        return groupChat || groupInfo != null;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public GroupChatInfo getGroupInfo() {
        return groupInfo;
    }

    /** Sets the room of a group chat; the jid becomes the roomUid when none is set. */
    public void setGroupInfo(GroupChatInfo groupInfo) {
        this.groupInfo = groupInfo;
        if (groupInfo != null) {
            this.groupChat = true;
            if (!isReady()) {
                this.jid = groupInfo.getRoomUid();
            }
        }
    }

    /** The chat with oneself: stored so, or a chat opened with one's own user name. */
    public boolean isPersonal() {
        return personal || !isGroup() && jid != null && jid.equals(ContactNameFormatter.getLocalNumber());
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    /** The chat with the app's service account (its number is "runo"). */
    public boolean isSystemChat() {
        return !isGroup() && SYSTEM_USERNAME.equalsIgnoreCase(getPhoneNumber());
    }

    /** No broadcast lists are made by the app; kept for the chat screens' checks. */
    public boolean isBroadcast() {
        return false;
    }

    /** A chat opened on screen that has no stored messages yet. */
    public boolean isNewChat() {
        return newChat;
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Unfinished text typed in this chat. */
    public String getDraftText() {
        return draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    /** Background image chosen for this chat, null for the default one. */
    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** Marking a chat read clears its unread count. */
    public void setRead(boolean read) {
        if (read) {
            this.unreadCount = 0;
        }
    }

    public boolean isPinned() {
        return pinnedTime > 0;
    }

    /** When the chat was pinned (epoch ms); 0 when it is not pinned. */
    public long getPinnedTime() {
        return pinnedTime;
    }

    public void setPinnedTime(long pinnedTime) {
        this.pinnedTime = pinnedTime;
    }

    /** Time of the last message or change of the chat (epoch ms). */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /** The newest message of the chat; an empty message when the chat has none. */
    public ZangiMessage getLastMessage() {
        if (lastMessage == null) {
            ZangiMessage empty = new ZangiMessage();
            empty.setMsgId(null);
            empty.setChat(jid);
            empty.setTime(lastUpdateTime);
            return empty;
        }
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Mute state of this chat's notifications. */
    public ChatState getNotificationSettings() {
        return new ChatState(muteType);
    }

    public ChatState.ContactMuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(ChatState.ContactMuteType muteType) {
        this.muteType = muteType == null ? ChatState.ContactMuteType.NONE : muteType;
    }

    /** Two conversations are the same chat when their jids are equal (or, without jids, their ids). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Conversation)) {
            return false;
        }
        Conversation other = (Conversation) o;
        if (jid != null || other.jid != null) {
            return jid != null && jid.equals(other.jid);
        }
        return conversationId != null && conversationId.equals(other.conversationId);
    }

    @Override
    public int hashCode() {
        return jid != null ? jid.hashCode() : (conversationId != null ? conversationId.hashCode() : 0);
    }

    /** The row type of this item in the chat list and the search results. */
    @Override
    public ItemType getType() {
        return ItemType.CHAT_CONTACTS;
    }
}
