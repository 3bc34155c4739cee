/*
 * Shows search results in a RecyclerView, mixing conversation, contact and message rows with
 * section and tab headers in one list. Each item's ChatListItem type value picks the row kind, its
 * layout and its bind method. Conversations are kept sorted with pinned ones first, then by update
 * time. Rows with no cached contact show a fallback name at once and start a ContactLoadTask; its
 * result is written only if the holder still shows that row. An optional selection listener turns
 * clicks and long-presses on conversation rows into selection toggles.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.runo.listeners.ChatHistoryListener;
import com.zalrebex.runo.listeners.ConversationSelection;
import com.zalrebex.runo.screens.contacts.ContactAvatarLoader;
import com.zalrebex.runo.screens.contacts.ContactViewHolder;
import com.zalrebex.runo.screens.contacts.GroupAvatarLoader;
import com.zalrebex.runo.screens.search.ConversationViewHolder;
import com.zalrebex.runo.screens.search.MessageViewHolder;
import com.zalrebex.runo.screens.search.SectionViewHolder;
import com.zalrebex.runo.screens.search.TabHeaderItem;
import com.zalrebex.runo.screens.search.TabHeaderViewHolder;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.MessageContentRenderer;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.ChatListItem;
import com.zalrebex.zangi.core.d.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = SearchResultsAdapter.class.getCanonicalName();
    /**
     * Row kinds, keyed by the type value each item reports; the three header kinds share one
     * layout and differ only in their title text.
     */
    private final int TYPE_CHATS_HEADER = 0;
    private final int TYPE_CONVERSATION = 1;
    private final int TYPE_OTHER_HEADER = 2;
    private final int TYPE_SPARE = 3;
    private final int TYPE_CONTACT = 4;
    private final int TYPE_MESSAGES_HEADER = 5;
    private final int TYPE_MESSAGE = 6;
    private final int TYPE_TAB_HEADER = 7;
    private final int TYPE_SPARE_2 = 8;

    /**
     * Converted once at construction from the search item start/end padding dimension, using
     * DimenUtils and the context's resources.
     */
    private final int horizontalPadding;
    /**
     * Query from the latest setItems call; each bind passes it to DimenUtils.setHighlightedText so
     * names and message text show the match.
     */
    private String searchText;
    private Context context;
    /**
     * Holds mixed objects (conversations, contacts, messages, header items), all expected to be
     * ChatListItem; setItems replaces the reference, so it is the caller's own list.
     */
    private List<Object> items = new ArrayList<>();
    private ChatHistoryListener itemClickListener;
    private ContactAvatarLoader contactAvatarLoader = null;
    private GroupAvatarLoader groupAvatarLoader = null;
    /**
     * Read once in the constructor; ContactLoadTask uses it as the reference number when
     * formatting a number before loading a profile.
     */
    private String ownNumber;
    /**
     * Stays null until setSelectionListener gets a non-null value; while null, clicks go straight
     * to itemClickListener and conversation rows get no long-click handler.
     */
    private ConversationSelection selectionListener;
    /**
     * Background colours for selected and unselected conversation rows, resolved once by
     * loadColors in the constructor.
     */
    private int selectedColor;
    private int unselectedColor;

    /**
     * Takes the context from the fragment, so the fragment must already have one; the avatar
     * loaders are built with the default images used when no avatar is found.
     */
    public SearchResultsAdapter(Fragment fragment, ChatHistoryListener itemClickListener) {
        super();
        this.context = fragment.getContext();
        setItemClickListener(itemClickListener);
        contactAvatarLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
        groupAvatarLoader = new GroupAvatarLoader(context, R.drawable.group_chat_default_avatar);
        ownNumber = ContactNameFormatter.getLocalNumber();
        loadColors(context);

        horizontalPadding = DimenUtils.convertDimension(context.getResources().getDimension(R.dimen.searched_conv_item_start_end_padding),
                context.getResources());
    }

    public void setItemClickListener(ChatHistoryListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Stores the given list itself rather than a copy, so the sort below and later updateItem or
     * removeItem calls also change the caller's list.
     */
    public void setItems(List<Object> newItems, String searchText) {
        items = newItems;
        this.searchText = searchText;
        // Sorting runs before the full refresh so the first layout already shows conversations in
        // pinned-then-recent order.
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Sorts the list in place; Collections.sort is stable, so items the comparator treats as equal
     * keep their order.
     */
    public void sortItems() {
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                int res = 0;
                // Only a pair of conversations is ranked; any pair involving a contact, message or
                // header item returns 0.
                if (lhs instanceof Conversation && rhs instanceof Conversation) {
                    Conversation lConv = (Conversation) lhs;
                    Conversation rConv = (Conversation) rhs;
                    // Both pinned: the later pin time comes first, with last update time as a
                    // tie-break. For example, pin times 200 and 100 give -1, so the one pinned at
                    // 200 sorts above.
                    if (lConv.isPinned() && rConv.isPinned()) {
                        res = lConv.getPinnedTime() > rConv.getPinnedTime() ? -1 :
                                (lConv.getPinnedTime() < rConv.getPinnedTime() ? 1 :
                                        (lConv.getLastUpdateTime() > rConv.getLastUpdateTime() ? -1 :
                                                (lConv.getLastUpdateTime() < rConv.getLastUpdateTime() ? 1 : 0)));
                    } else if (!lConv.isPinned() && !rConv.isPinned()) {
                        // Neither pinned: the newer last update time comes first; equal times give
                        // 0 and keep the current order.
                        res = lConv.getLastUpdateTime() > rConv.getLastUpdateTime() ? -1 :
                                (lConv.getLastUpdateTime() < rConv.getLastUpdateTime() ? 1 : 0);
                    } else {
                        // Exactly one pinned: the pinned conversation sorts above the unpinned one
                        // whatever their update times.
                        res = (lConv.isPinned() && !rConv.isPinned()) ? -1 :
                                (!lConv.isPinned() && rConv.isPinned()) ? 1 : 0;
                    }
                }
                return res;
            }
        });
    }

    /**
     * Removes only the first conversation whose jid matches; the full refresh runs even when
     * nothing matched.
     */
    public void removeItem(String number) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Conversation && ((Conversation) item).getJid().equals(number)) {
                items.remove(i);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the conversation with the same jid or, if none has it, inserts the new one; either
     * way the list is re-sorted and fully refreshed.
     */
    public void updateItem(final Conversation newItem, boolean isMain) {
        final String itemKey = newItem.getJid();
        int i;
        for (i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Conversation && ((Conversation) item).getJid().equals(itemKey)) {
                // The replacement keeps its slot only until sortItems runs, which may move it if
                // its pin state or times changed.
                items.set(i, newItem);
                break;
            }
        }

        // If the loop ran to the end, no conversation had that id, so the new one is added after
        // the last conversation, above any contacts and messages, and then sorted into place.
        if (i == items.size()) {
            // For items [chats header, A, B, other header, contact], the last conversation is at
            // index 2, so at becomes 3 and the new one goes just after B. With no conversations,
            // at stays 0 and it goes first.
            int at = 0;
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j) instanceof Conversation) at = j + 1;
            }
            items.add(at, newItem);
        }

        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Redraws the conversation rows whose ids are selected; other rows are skipped. The selection
     * listener must be set before calling it.
     */
    public void refreshSelection() {
        // Each selected id is matched against every row; each match gets its own
        // notifyItemChanged, so only those rows are rebound.
        for (final String id : selectionListener.getSelectedIds()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Conversation && ((Conversation) items.get(i)).getJid().equals(id)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public int size() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, so changes made through it skip the sort and notifications done by
     * setItems and updateItem.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // Every item in the list must implement ChatListItem, and its type value must match one of
        // the TYPE_ constants, because onCreateViewHolder and onBindViewHolder switch on that
        // value.
        return ((ChatListItem)items.get(position)).getType().getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type without a case below.
        RecyclerView.ViewHolder holder = null;
        View view;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            // All three section header kinds inflate the same section layout; onBindViewHolder
            // sets the title that tells them apart.
            case TYPE_CHATS_HEADER:
                view = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case TYPE_OTHER_HEADER:
                view = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case TYPE_MESSAGES_HEADER:
                view = inflater.inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case TYPE_CONVERSATION:
                view = inflater.inflate(R.layout.searched_conversation_history_item, parent, false);
                holder = new ConversationViewHolder(view);
                break;
            case TYPE_CONTACT:
                view = inflater.inflate(R.layout.searched_contact_list_item, parent, false);
                holder = new ContactViewHolder(view);
                break;
            case TYPE_MESSAGE:
                view = inflater.inflate(R.layout.searched_message_item, parent, false);
                holder = new MessageViewHolder(view);
                break;
            case TYPE_TAB_HEADER:
                view = inflater.inflate(R.layout.chat_tab_list_header, parent, false);
                holder = new TabHeaderViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The item is read by the holder's adapter position, while the click handler below and the
        // bind helpers use the position argument.
        final Object item = items.get(holder.getAdapterPosition());
        final int viewType = holder.getItemViewType();

        // Set again on every bind, replacing the handler left by whatever row this recycled holder
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside selection mode, or with no selection listener, every row's click goes to
                // itemClickListener with the position captured at bind time.
                if (selectionListener == null || !selectionListener.isSelectionMode()) {
                    itemClickListener.onItemClick(v, position);
                    return;
                }

                // In selection mode only conversation rows react; clicks on headers, contacts and
                // messages do nothing.
                if (viewType == TYPE_CONVERSATION) {
                    final String key = ((Conversation) item).getJid();
                    boolean selected = selectionListener.toggleSelection(key);
                    // The background changes right away instead of waiting for a rebind, using the
                    // colours set by loadColors.
                    v.setBackgroundColor(selected ? selectedColor : unselectedColor);
                }
            }
        });

        switch (viewType) {
            case TYPE_CHATS_HEADER:
                ((SectionViewHolder)holder).title.setText(context.getString(R.string.chat_contacts));
                break;
            case TYPE_OTHER_HEADER:
                ((SectionViewHolder)holder).title.setText(context.getString(R.string.other_contacts));
                break;
            case TYPE_MESSAGES_HEADER:
                ((SectionViewHolder)holder).title.setText(context.getString(R.string.messages));
                break;
            case TYPE_CONVERSATION:
                Conversation conversation = (Conversation) item;
                // Selection backgrounds and long-press are set up only when a selection listener
                // is present; otherwise the row keeps whatever background bindConversation and the
                // layout give it.
                if (selectionListener != null) {
                    if (selectionListener.isSelected(conversation.getJid())) {
                        holder.itemView.setBackgroundColor(selectedColor);
                    } else {
                        // Unselected rows get the ripple drawable rather than unselectedColor, so
                        // a rebind after deselection restores the touch effect.
                        holder.itemView.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
                    }
                    // Long-press toggles selection in or out of selection mode; returning true
                    // consumes the press so no click follows it.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final String key = ((Conversation) item).getJid();
                            boolean selected = selectionListener.toggleSelection(key);
                            v.setBackgroundColor(selected ? selectedColor : unselectedColor);
                            return true;
                        }
                    });
                }

                // ConversationViewHolder is passed where bind helpers take a MessageViewHolder, so
                // it must be a subtype of it.
                bindConversation((ConversationViewHolder)holder, position, conversation);
                break;

            case TYPE_CONTACT:
                ZangiContact contact = (ZangiContact) item;
                bindContact(contact, (ContactViewHolder) holder, position);
                break;

            case TYPE_MESSAGE:
                final ZangiMessage message = (ZangiMessage) item;
                bindMessage((MessageViewHolder) holder, position, message);
                break;

            case TYPE_TAB_HEADER:
                final TabHeaderItem headerItem = (TabHeaderItem) item;
                // The header item supplies the tab callbacks; the wrappers below restyle the tabs
                // first and then call them.
                final View.OnClickListener selectChatsTabListener = headerItem.getChatsTabListener();
                final View.OnClickListener selectMessagesTabListener = headerItem.getMessagesTabListener();
                final TabHeaderViewHolder tabHolder = (TabHeaderViewHolder) holder;

                tabHolder.getChatsTab().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // true selects the chats tab style; the messages tab below passes false.
                        setTabSelected(tabHolder, true);
                        selectChatsTabListener.onClick(v);
                    }
                });

                tabHolder.getMessagesTab().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTabSelected(tabHolder, false);
                        selectMessagesTabListener.onClick(v);
                    }
                });

                break;
        }
    }

    private void bindMessage(final MessageViewHolder holder, int position, final ZangiMessage item) {
        // The same date is set again inside bindMessageBody when the message has an id, and
        // cleared there when it has none.
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime(), context));
        // An empty draft makes the text branch of bindMessageBody always use the message's own
        // text.
        bindMessageBody(holder, item, item.getMsgTypeOrdinal(), "");

        final String chatNumber = ContactNameFormatter.getUsername(item.getChat());
        // The match ignores case; the username itself is shown as the name, with no lookup.
        if (chatNumber.equalsIgnoreCase("runo")) {
            holder.nameText.setText(chatNumber);
        } else if (chatNumber.startsWith("gid")) {
            Conversation conversation = RunoEngine.getInstance().getConversationManager().getConversationByJid(chatNumber);
            if (conversation == null || conversation.getGroupInfo() == null) {
                // If the group is unknown, no name is shown, not one of the holder's earlier row.
                holder.nameText.setText("");
                return;
            } else {
                holder.nameText.setText(conversation.getGroupInfo().getTitle());
            }
        } else {
            // Tries the cached contact first, then a cached profile; if neither is cached, the
            // name comes from getDisplayName with a null profile and the number.
            ZangiContact contact = RunoEngine.getInstance().getContactService().getCachedContact(chatNumber);
            if (contact != null) {
                holder.nameText.setText(contact.getName());
            } else {
                Profile profile = RunoEngine.getInstance().getProfileService().getCachedProfile(chatNumber);
                String name = ContactNameUtils.getDisplayName(profile, chatNumber);
                holder.nameText.setText(name);
                // Started only when no contact was cached; the task caches what it finds under
                // this number, so later binds of the same chat take the cached path.
                new ContactLoadTask(chatNumber, holder, position).executeOnExecutor(ZangiApplication.getMainExecutorService(), position);
            }
        }
    }

    private void bindConversation(ConversationViewHolder holder, int position, Conversation item) {
        // The last message must be present, since its type is read at once and it is passed on to
        // bindMessageBody and bindStatusIcons.
        ZangiMessage message = item.getLastMessage();
        int type = message.getMsgTypeOrdinal();
        // a non-empty draft replaces the last message text unless the conversation has unread messages
        if (item.getDraftText() == null || TextUtils.isEmpty(item.getDraftText()) || (item.getDraftText() != null && !TextUtils.isEmpty(item.getDraftText()) && message.isUnread())) {
            // Passing the real type lets bindMessageBody pick the label or renderer for that
            // message kind.
            bindMessageBody(holder, message, type, item.getDraftText());
        } else {
            // Type 0 forces the text branch, where a non-empty draft is shown instead of the last
            // message for outgoing messages and for incoming ones that are seen or seen-delivered.
            bindMessageBody(holder, message, 0, item.getDraftText());
        }
        // The draft is passed so the draft label and status icon agree with the text chosen above.
        bindStatusIcons(holder, message, item.getDraftText());


        String name = "";
        // System chats skip contact lookup and show their phone number and the app icon.
        if (!item.isSystemChat()) {
            ZangiContact contact = RunoEngine.getInstance().getContactService().getCachedContact(item.getPhoneNumber());
            if (contact == null) {
                if (!item.isGroup()) {
                    // Personal conversations show the user's own profile name and avatar.
                    if (item.isPersonal()) {
                        Profile myProfile = RunoEngine.getInstance().getProfileService().getMyProfile();
                        String path = FilePaths.PROFILE_DIR + myProfile.getNumber() + "/avatar.png";
                        name = ContactNameUtils.getDisplayName(myProfile, myProfile.getNumber());
                        // If the conversation's display name equals the normalized own name, only
                        // the "you" string is shown; otherwise the name gets the bracketed "you"
                        // appended.
                        if (item.getDisplayName().equals(ContactNameFormatter.normalizeNumber(name))) {
                            name = context.getString(R.string.you);
                        } else {
                            name = name + " " + context.getString(R.string.bracket_you);
                        }
                        // The avatar is loaded from the profile folder only when the profile names
                        // an image and hasAvatar reports the file; with no image name, the default
                        // avatar is set.
                        if (myProfile.getImg() != null && !myProfile.getImg().isEmpty()) {
                            boolean isExist = RunoEngine.getInstance().getProfileService().hasAvatar(myProfile.getNumber(), true);
                            if (isExist) {
                                Uri uri = Uri.parse(path);
                                contactAvatarLoader.loadAvatarFromUri(uri, holder.avatar, R.drawable.default_contact_avatar);
                            } else if (myProfile.getState() == 1 || myProfile.getState() == 5 || myProfile.getState() == 2) {
                                // With no local file, an image request is sent only for the
                                // profile states listed here.
                                RunoEngine.getInstance().getProfileService().requestProfileImage(myProfile, myProfile.getNumber(), "avatar");

                            }
                        } else {
                            holder.avatar.setImageResource(R.drawable.default_contact_avatar);
                        }
                    } else {
                        Profile profile = RunoEngine.getInstance().getProfileService().getCachedProfile(item.getPhoneNumber());
                        name = ContactNameUtils.getDisplayName(profile, item.getPhoneNumber());
                        // Shows the cached profile's name first; the task may replace it once a
                        // contact or profile is loaded.
                        new ContactLoadTask(item.getPhoneNumber(), holder, position).executeOnExecutor(ZangiApplication.getMainExecutorService(), position);
                        contactAvatarLoader.loadAvatarByNumber(item.getPhoneNumber(), holder.avatar, R.drawable.chat_default_avatar);
                    }
                } else {
                    // Groups use the conversation's display name and load the avatar by the
                    // group's room uid.
                    name = item.getDisplayName();
                    groupAvatarLoader.loadGroupAvatar(item.getGroupInfo().getRoomUid(), holder.avatar, R.drawable.group_chat_default_avatar);
                }
            } else {
                name = contact.getName();
                contactAvatarLoader.loadContactAvatar(contact, holder.avatar, R.drawable.chat_default_avatar);
                // Attaches the cached contact to the conversation object for later use.
                item.setContact(contact);
            }
        } else {
            name = item.getPhoneNumber();
            holder.avatar.setBackgroundResource(0);
            holder.avatar.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.zangi_icon));
        }

        // Runs after every branch above, so each one only has to choose name.
        DimenUtils.setHighlightedText(holder.nameText, name, searchText, TextView.BufferType.SPANNABLE);

        // This runs after bindStatusIcons, so a non-zero unread count clears the status icon it
        // may have set. For a count of 3 the badge shows "3" and the text has no icon.
        if (item.getUnreadCount() > 0) {
            String countText = Integer.toString(item.getUnreadCount());
            holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.statusText.setCompoundDrawablePadding(0);
            holder.unreadCount.setText(countText);
            holder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCount.setVisibility(View.GONE);
        }

        // Muted only when notification settings exist and report muted; missing settings hide the
        // icon.
        if (item.getNotificationSettings() != null && item.getNotificationSettings().isMuted()) {
            holder.mutedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mutedIcon.setVisibility(View.GONE);
        }

        // Pinned rows get a different container background and divider colour; both branches set
        // both, so recycled holders don't keep the other style.
        if (item.isPinned()) {
            holder.container.setBackgroundResource(R.color.color_black_trans);
            holder.divider.setBackgroundResource(R.color.color_white);

        } else {
            holder.container.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
            holder.divider.setBackgroundResource(R.color.divider_color);
        }
        if (item.isGroup()) {
            holder.groupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.groupIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sets date and preview text for one message; type chooses a text render, a fixed label or
     * MessageContentRenderer, and msgText is the draft that may replace the text.
     */
    private void bindMessageBody(MessageViewHolder holder, ZangiMessage message, int type, String msgText) {
        // A message with no id clears both fields, so a recycled holder shows no stale date or
        // text.
        if (message.getMsgId() == null) {
            holder.dateText.setText("");
            holder.messageText.setText("");
        } else {
            holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), context));
            switch (type) {
                case 0:
                    String msg;
                    // Incoming: the draft is used only when it is non-empty and the message is
                    // seen or seen-delivered. For example, an unseen incoming message with draft
                    // "hi" still shows the message text.
                    if (message.isIncoming()) {
                        msg = msgText;
                        if ((!message.isSeen() && !message.isSeenDelivered()) || TextUtils.isEmpty(msgText)) {
                            msg = message.getMsg();
                        }
                    } else {
                        // Outgoing: any non-empty draft replaces the message text.
                        msg = msgText;
                        if (TextUtils.isEmpty(msgText)) {
                            msg = message.getMsg();
                        }
                    }

                    // Links are converted first, the result is parsed as HTML with
                    // HtmlImageGetter, spans are applied, and the text is highlighted against
                    // searchText. With null text, the field is left unchanged.
                    if (msg != null) {
                        String convertedLinks = DateUtils.convertLinks(msg);
                        StringBuilder titlesAndUrls = new StringBuilder();
                        DateUtils.collectTitlesAndUrls(convertedLinks, titlesAndUrls);
                        Spanned spanned = Html.fromHtml(convertedLinks, new HtmlImageGetter(context.getResources(), false), null);
                        AnimationUtils.applySpans(new StringBuilder(convertedLinks), spanned);

                        DimenUtils.setHighlightedText(holder.messageText, spanned, searchText, TextView.BufferType.SPANNABLE);
                    }
                    break;
                case 1:
                case 19:
                    holder.messageText.setText(R.string.image_message);
                    break;
                case 3:
                    holder.messageText.setText(R.string.location_message);
                    break;
                case 4:
                    holder.messageText.setText(R.string.voice_message);
                    break;
                case 6:
                    // File messages show the audio label when the file type maps to AUDIO and the
                    // file label for any other type; with no file info, the text is left
                    // unchanged.
                    ZangiFileInfo zangiFileInfo = message.getZangiFileInfo();
                    if (zangiFileInfo != null) {
                        FileExtensionType fType = FileTypeUtils.getFileExtensionType(zangiFileInfo.getFileType());
                        switch (fType) {
                            case AUDIO:
                                holder.messageText.setText(R.string.audio_message);
                                break;
                            default:
                                holder.messageText.setText(R.string.file_message);
                                break;
                        }
                    }
                    break;
                case 2:
                case 20:
                    holder.messageText.setText(R.string.video_message);
                    break;
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 24:
                    // These types are drawn by MessageContentRenderer, which writes into
                    // messageText itself.
                    MessageContentRenderer.render(context, holder.messageText, message);
                    break;
                case 5:
                    holder.messageText.setText(R.string.sticker_message);
                    break;
                default:
                    // Any other type shows the raw message text, or an empty string when it is
                    // null.
                    if (message != null) {
                        String messageStr = message.getMsg();
                        if (messageStr != null) {
                            holder.messageText.setText(messageStr);
                            return;
                        }
                    }
                    holder.messageText.setText("");
                    break;
            }
        }
    }

    /**
     * Sets the draft label and the status icon; a null message leaves both as they were.
     */
    private void bindStatusIcons(ConversationViewHolder holder, ZangiMessage message, String msgText) {
        if (message != null) {
            int iconId = 0;
            if (message.isIncoming()) {
                // Incoming messages never get a status icon; the draft label follows the same seen
                // rule that bindMessageBody uses for showing the draft.
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.statusText.setCompoundDrawablePadding(0);
                if (!TextUtils.isEmpty(msgText)) {
                    if (message.isSeen() || message.isSeenDelivered()) {
                        holder.draftLabel.setVisibility(View.VISIBLE);
                    } else {
                        holder.draftLabel.setVisibility(View.GONE);
                    }
                } else {
                    holder.draftLabel.setVisibility(View.GONE);
                }
            } else {
                // Outgoing: a non-empty draft shows the draft label and drops the status icon, so
                // the two never appear together.
                iconId = statusIconFor(message);
                if (!TextUtils.isEmpty(msgText)) {
                    holder.draftLabel.setVisibility(View.VISIBLE);
                    iconId = 0;
                } else {
                    holder.draftLabel.setVisibility(View.GONE);
                }
                holder.statusText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                // The padding only applies when an icon is set; the incoming branch resets it to
                // 0.
                holder.statusText.setCompoundDrawablePadding(10);

            }
        }
    }

    /**
     * Maps the send status to an icon: below 1, 1 and 2 each have one, any other value gives 0 (no
     * icon). Seen overrides all, so status 2 and seen gives the seen icon.
     */
    private int statusIconFor(ZangiMessage message) {
        int id = 0;
        if (message.getMsgStatus() < 1) {
            id = R.drawable.status_trying_big;
        } else if (message.getMsgStatus() == 1) {
            id = R.drawable.status_sent_big;
        } else if (message.getMsgStatus() == 2) {
            id = R.drawable.status_delivered_big;
        }
        if (message.isSeen()) {
            id = R.drawable.status_seen_big;
        }
        return id;
    }

    /**
     * Loads a contact or profile off the main thread for a row shown with a fallback name; the
     * position goes in as the only parameter and comes back as the result.
     */
    private class ContactLoadTask extends AsyncTask<Integer, Void, Integer> {

        private final String contactId;
        private final MessageViewHolder holder;
        private final int position;
        private ZangiContact contact = null;
        private Profile profile = null;

        public ContactLoadTask(String contactId, MessageViewHolder holder, int position) {
            this.contactId = contactId;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // The number is normalized for the contact lookup, while caching below uses the
                // raw contactId, the key later binds look up.
                final String fixedContactId = ContactNameFormatter.normalizeNumber(contactId);
                // This local shadows the field, so the field is set explicitly below for
                // onPostExecute.
                final ZangiContact contact = RunoEngine.getInstance().getContactService().getContactByNumber(fixedContactId);
                if (contact == null) {
                    // With no contact, the number is formatted against ownNumber before loading
                    // the profile, which is cached even if the load returned null.
                    String normalizedNumber = ContactNameFormatter.formatNumber(contactId, ownNumber, true);
                    profile = RunoEngine.getInstance().getProfileService().loadProfile(normalizedNumber);
                    RunoEngine.getInstance().getProfileService().cacheProfile(contactId, profile);
                } else {
                    this.contact = contact;
                    RunoEngine.getInstance().getContactService().cacheContact(contactId, contact);
                }
            } catch (Exception e) {
                // Failures are only logged; contact and profile stay as set so far, and
                // onPostExecute still runs.
                Logger.debug(LOG_TAG, e.getMessage());
            }
            // Returns the position passed to executeOnExecutor, the same value as the position
            // field.
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so updateContactName may touch the holder's views.
            updateContactName(result, contact, profile, holder, contactId);
        }
    }

    /**
     * Writes a loaded name into a holder, keeping the contact's name over the profile's. For
     * example, with no contact and a null profile, the name comes from getDisplayName(null,
     * contactId).
     */
    public void updateContactName(final int position, ZangiContact contact, Profile profile, final MessageViewHolder holder, final String contactId) {
        try {
            if (holder.itemView != null) {
                // The holder may have been recycled for another row, or the list re-sorted, while
                // the task ran. The name is written only if the holder still sits at the position
                // the task was started for and that row is still of this contact.
                Object row = position < items.size() ? items.get(position) : null;
                // Conversation rows are matched by phone number and message rows by their chat's
                // username; any other row gives null and never matches.
                String rowId = row instanceof Conversation ? ((Conversation) row).getPhoneNumber()
                        : row instanceof ZangiMessage ? ContactNameFormatter.getUsername(((ZangiMessage) row).getChat()) : null;
                if (holder.getLayoutPosition() == position && contactId.equals(rowId)) {
                    String name = (contact != null) ? contact.getName() : ContactNameUtils.getDisplayName(profile, contactId);
                    DimenUtils.setHighlightedText(holder.nameText, name, searchText, TextView.BufferType.SPANNABLE);
                }
            }

        } catch (Exception e) {
            // Exceptions here are logged, not thrown, so a failed update leaves the name already
            // shown.
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Binds a contact row: an avatar when the contact has an ext id, the zangi icon flag, and the
     * normalized name highlighted with searchText.
     */
    private void bindContact(ZangiContact item, ContactViewHolder holder, int position) {
        String name = "";
        // Without an ext id no avatar load starts, so the holder keeps whatever image its layout
        // or earlier row left.
        if (item.getExtId() != null) {
            contactAvatarLoader.loadContactAvatar(item, holder.avatar, R.drawable.chat_default_avatar);
        }
        if (item.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);

        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        name = DimenUtils.normalizeName(item.getName());
        DimenUtils.setHighlightedText(holder.nameText, name, searchText, TextView.BufferType.SPANNABLE);
    }

    /**
     * true styles the chats tab as selected and the messages tab as unselected; false does the
     * reverse. Both tabs' colours and backgrounds are always set.
     */
    public void setTabSelected(TabHeaderViewHolder holder, boolean selectFirstTab) {
        if (selectFirstTab) {
            holder.getChatsTab().setTextColor(context.getResources().getColor(R.color.color_white));
            holder.getMessagesTab().setTextColor(context.getResources().getColor(R.color.app_gray_2));

            holder.getMessagesTab().setBackgroundResource(R.drawable.rounded_corners_disabled);
            holder.getChatsTab().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            holder.getChatsTab().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            holder.getMessagesTab().setTextColor(context.getResources().getColor(R.color.color_white));

            holder.getMessagesTab().setBackgroundResource(R.drawable.rounded_corners_enabled);
            holder.getChatsTab().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null listener is ignored, so once set, the selection listener can't be cleared through
     * this method.
     */
    public void setSelectionListener(ConversationSelection listener) {
        if (listener != null) {
            selectionListener = listener;
        }
    }

    private void loadColors(final Context context) {
        // From API 23 colours are resolved with the context's theme; earlier versions use the
        // single-argument getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
            unselectedColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedColor = context.getResources().getColor(R.color.color_black_trans_3);
            unselectedColor = context.getResources().getColor(R.color.color_white);
        }
    }

}
