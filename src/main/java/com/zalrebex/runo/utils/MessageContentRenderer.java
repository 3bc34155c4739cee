package com.zalrebex.runo.utils;

import android.content.Context;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.search.SectionItem;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.ChatListItem;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConversationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Text of group event messages, and the item list of the chat list and of its global search.
 */
public final class MessageContentRenderer {

    private MessageContentRenderer() {
    }

    /**
     * Shows the text of a group event (member joined, left, removed, group photo or name changed)
     * or of a deleted message; other messages show their text.
     */
    public static void render(Context context, TextView view, ZangiMessage message) {
        switch (message.getMsgTypeOrdinal()) {
            case 8:
                view.setText(context.getString(R.string.group_event_joined, memberName(context, message.getMsgInfo())));
                break;
            case 9:
                view.setText(context.getString(R.string.group_event_left, memberName(context, message.getMsgInfo())));
                break;
            case 11:
                view.setText(context.getString(R.string.group_event_avatar_changed, memberName(context, message.getFrom())));
                break;
            case 12:
                view.setText(context.getString(R.string.group_event_name_changed, memberName(context, message.getFrom()), message.getMsgInfo()));
                break;
            case 13:
                view.setText(context.getString(R.string.group_event_removed, memberName(context, message.getMsgInfo())));
                break;
            case 24:
                view.setText(R.string.deleted_message_text);
                break;
            default:
                view.setText(message.getMsg());
                break;
        }
    }

    private static String memberName(Context context, String jid) {
        String number = ContactNameFormatter.getUsername(jid);
        if (number == null) {
            return "";
        }
        if (number.equals(ContactNameFormatter.getLocalNumber())) {
            return context.getString(R.string.you);
        }
        ZangiContact contact = CoreEngine.getInstance().getContactService().getContactByNumber(number);
        if (contact != null) {
            return contact.getName();
        }
        return ContactNameUtils.getDisplayName(CoreEngine.getInstance().getProfileService().getCachedProfile(number), number);
    }

    /**
     * With no text: the conversations (only group ones in group mode) that have a message. With
     * a text: a "chats" section of conversations whose name or number holds the text, an "other
     * contacts" section of matching address-book contacts that have no conversation, and (unless
     * picking a forward target) a "messages" section of messages holding the text. Sections
     * without entries are left out; the adapter orders the conversations.
     */
    public static List<Object> searchItems(String text, boolean groupMode, boolean forward) {
        ConversationManager store = CoreEngine.getInstance().getConversationManager();
        List<Conversation> conversations = groupMode ? store.getGroupConversations() : store.getConversations();
        List<Object> items = new ArrayList<Object>();
        if (text == null || text.trim().isEmpty()) {
            for (Conversation conversation : conversations) {
                if (conversation.getLastMessage() != null) {
                    items.add(conversation);
                }
            }
            return items;
        }
        String key = text.trim().toLowerCase(Locale.getDefault());
        List<Object> chats = new ArrayList<Object>();
        Set<String> chatNumbers = new HashSet<String>();
        for (Conversation conversation : conversations) {
            DateUtils.formatConversation(conversation);
            String name = conversation.getDisplayName() == null ? "" : conversation.getDisplayName().toLowerCase(Locale.getDefault());
            String number = conversation.getPhoneNumber() == null ? "" : conversation.getPhoneNumber();
            chatNumbers.add(ContactNameFormatter.formatNumber(number));
            if (conversation.getLastMessage() != null && (name.contains(key) || number.contains(key))) {
                chats.add(conversation);
            }
        }
        addSection(items, ChatListItem.ItemType.CHATS_HEADER, chats);
        if (!groupMode) {
            List<Object> contacts = new ArrayList<Object>();
            for (ZangiContact contact : CoreEngine.getInstance().getContactService().searchContacts(text.trim(), 0, false)) {
                if (!contact.getNumbers().isEmpty()
                        && !chatNumbers.contains(ContactNameFormatter.formatNumber(contact.getNumbers().get(0).getNumber()))) {
                    contacts.add(contact);
                }
            }
            addSection(items, ChatListItem.ItemType.OTHER_HEADER, contacts);
        }
        if (!forward) {
            List<Object> messages = new ArrayList<Object>(store.searchMessages(text.trim(), null, SearchType.MESSAGE));
            addSection(items, ChatListItem.ItemType.MESSAGES_HEADER, messages);
        }
        return items;
    }

    private static void addSection(List<Object> items, ChatListItem.ItemType header, List<Object> entries) {
        if (!entries.isEmpty()) {
            items.add(new SectionItem(header));
            items.addAll(entries);
        }
    }
}
