/*
 * Lists chat history in a RecyclerView through SearchResultsAdapter and keeps it current. The
 * query typed into the options-menu SearchView, or the empty query at view creation, is run by
 * searchMessages on the application's main executor, and its result replaces the adapter's items
 * and sets the empty-state views. Broadcast receivers are created and registered in onCreateView
 * and unregistered in onDestroyView; they reload a single conversation by jid or by id and update
 * or drop just that row. searchText, groupMode and screenType are shared by the search, delete and
 * empty-state code. For a host that implements MenuHost, the fragment is also its
 * MenuActionListener and takes the settings and delete actions.
 */
package com.zalrebex.runo.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.adapter.SearchResultsAdapter;
import com.zalrebex.runo.listeners.ChatHistoryListener;
import com.zalrebex.runo.listeners.MenuActionListener;
import com.zalrebex.runo.listeners.MenuHost;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.MessageContentRenderer;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.runo.screens.search.TabHeaderItem;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.ChatListItem;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.model.chat.ChatState;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryFragment extends ScreenFragment implements MenuActionListener {

    /**
     * Used both as the log tag and as the screen name passed to setScreenName.
     */
    private static final String TAG = ChatHistoryFragment.class.getCanonicalName();

    /**
     * Text sizes for the empty-state title, set in onCreate by dividing a pixel dimension by
     * display density, because setTextSize reads its value as sp; for example 36 px at density 2.0
     * becomes 18.
     */
    private float headerTextSize;
    private float textSize;

    /**
     * Built in onCreateView; the async result handlers return early while it is still null.
     */
    private SearchResultsAdapter adapter;
    /**
     * Holds the latest search so that a new query or onDestroyView can cancel it.
     */
    private AsyncTask queryTask;
    private AsyncTask chatTask;

    private LinearLayout noMessagesLayout;
    private TextView noMessageText;
    private TextView noMessagesTitle;
    private MenuItem deleteHistoryItem;
    private MenuItem searchItem;
    /**
     * Last query typed; the empty string stands for the unfiltered list, and it is what the first
     * search in onCreateView and the delete dialog's re-run use when nothing is typed.
     */
    private String searchText = "";
    /**
     * Remembered so a menu inflated later starts with the current enabled state, since
     * setDeleteEnabled stores it even when no menu item exists yet.
     */
    private boolean deleteEnabled = false;

    /**
     * Read by searchMessages, which tells the search whether this is FORWARD_SCREEN; setScreen
     * must be called before onCreateView for the first search to see it.
     */
    private ScreenType screenType = ScreenType.SMS_TAB;
    private Object screenArgument = null;

    /**
     * When true, the delete dialog removes only group conversations and the empty state uses the
     * group title.
     */
    private boolean groupMode = false;

    List<Object> items;

    public enum ScreenType {
        SMS_TAB,
        FORWARD_SCREEN,
        SCREEN_CHAT
    }

    BroadcastReceiver inboxReceiver;
    BroadcastReceiver contactReceiver;
    /**
     * A listener given through setClickListener before the view is created is kept; otherwise
     * onCreateView builds the default one.
     */
    ChatHistoryListener clickListener;
    private BroadcastReceiver messagesUpdateReceiver;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver muteReceiver;

    public ChatHistoryFragment() {
        super();
        setScreenName(TAG);
        setScreenCategory(FragmentCategory.TAB_SMS_T);
    }

    /**
     * Returns this so it can be chained after construction; screenArgument is only stored here.
     */
    public ChatHistoryFragment setScreen(ScreenType screenType, Object argument) {
        this.screenType = screenType;
        this.screenArgument = argument;
        return this;
    }

    /**
     * Stores the state before the null check, so a call made before the menu is inflated still
     * sets what onCreateOptionsMenu will apply.
     */
    private void setDeleteEnabled(MenuItem item, boolean enabled) {
        deleteEnabled = enabled;
        if (item == null) return;
        item.setEnabled(enabled);
    }

    /**
     * Inflates the menu, applies the stored delete state, styles the search field and wires it so
     * that each text change restarts the search and losing focus while expanded collapses it.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_sms_menu, menu);
        deleteHistoryItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus leaving an expanded search view folds it back to its icon.
                if (!hasFocus && isSearchExpanded()) {
                    collapseSearch();
                }
            }
        });
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The frame lookup may fail, so the margin change happens only when the frame is found;
        // its params, with left and right margins set to 0, are then given to the text field.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(layoutParams);
        }

        // Horizontal padding is cleared while top and bottom padding keep their values.
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; searching
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new search, and searchMessages cancels the previous one
                // first.
                searchText = newText;
                searchMessages(searchText);
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both handled items still go on to super, so the return value is whatever the base class
     * gives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_history_list:
                showDeleteDialog();
                break;
            case R.id.settings_button:
                openSettings();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        textSize = (getResources().getDimension(R.dimen.text_size_18sp) / getResources().getDisplayMetrics().density);
        headerTextSize = (getResources().getDimension(R.dimen.header_text_size_sp) / getResources().getDisplayMetrics().density);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "OnCreateView");

        // The options menu is shown unless the arguments turn it off
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("com.zalrebex.runo.HAS_OPTIONS_MENU")) {
            setHasOptionsMenu(bundle.getBoolean("com.zalrebex.runo.HAS_OPTIONS_MENU", true));
        } else {
            setHasOptionsMenu(true);
        }

        View mainView = inflater.inflate(R.layout.screen_sms, container, false);

        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.tab_sms_recycler_view);

        noMessagesLayout = (LinearLayout) mainView.findViewById(R.id.no_messages_layout);
        noMessagesTitle = (TextView) mainView.findViewById(R.id.no_messages_title_text);
        noMessageText = (TextView) mainView.findViewById(R.id.no_message_text);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        items = new ArrayList<Object>();

        // The default listener hides the keyboard, opens the clicked row through onItemClick and
        // then collapses an expanded search, in that order.
        if (clickListener == null) {
            clickListener = new ChatHistoryListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (searchItem != null) {
                        hideKeyboard(searchItem.getActionView());
                    }
                    ChatHistoryFragment.this.onItemClick(position);
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                }
            };
        }
        // The adapter takes whatever clickListener holds at this moment, so setClickListener has
        // an effect only if it is called before onCreateView.
        adapter = new SearchResultsAdapter(this, clickListener);

        // With a MenuHost host, its menu controller routes menu actions to onMenuAction and
        // receives the adapter's selection changes; other hosts get neither.
        if (getActivity() instanceof MenuHost) {
            MenuHost activity = (MenuHost) getActivity();
            activity.getMenuController().setMenuActionListener(this);
            adapter.setSelectionListener(activity.getMenuController());
        }
        recyclerView.setAdapter(adapter);
        // Fills the list with the current query, which is empty on first creation and is the last
        // query typed when the view is rebuilt.
        searchMessages(searchText);

        // Receivers are recreated for each view, and these same fields are what onDestroyView
        // unregisters, so creation must come before registration.
        createReceivers();
        registerReceivers();

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still running is cancelled, so its onPostExecute never runs against the
        // destroyed view's widgets.
        cancelQueryTask();
        unregisterReceivers();
    }

    private void createReceivers() {
        // Seen-state and message-update broadcasts both carry the conversation jid and reload that
        // one row without changing its header value.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String string = intent.getStringExtra("com.zalrebex.runo.c_jid");
                loadChatByJid(string, false);
            }
        };

        messagesUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String string = intent.getStringExtra("com.zalrebex.runo.c_jid");
                loadChatByJid(string, false);
            }
        };

        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Profile-picture and image-cache broadcasts don't name a row, so the whole
                // adapter is refreshed.
                Logger.debug(TAG, "contct change recent update");
                if (adapter != null)
                    adapter.refresh();
            }
        };

        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The conversation id defaults to 0 when absent, which loadChatById ignores.
                ChatState.ContactMuteType contactMuteType = (ChatState.ContactMuteType) intent.getSerializableExtra("com.zalrebex.runo.MUTE_CHANGED_TYPE");
                long id = intent.getLongExtra("com.zalrebex.runo.MUTE_CHANGED_CONVID", 0);
                loadChatById(id, false);
            }
        };

        // Reloads the conversation named by c_jid: received, sent and pinned actions pass true as
        // changeHeaderValue, and every other action passes false; actions without a c_jid stop at
        // loadChatByJid's null check.
        inboxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A changed group avatar must not be served from the image cache
                if (intent.getAction().equals("com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM_AVA")) {
                    LinkImageLoader.getInstance().invalidate(String.valueOf(intent.getStringExtra("com.zalrebex.runo.GROUP_CHAT_ROOMID")));
                }

                switch (intent.getAction()) {
                    case "com.zalrebex.runo.XMPP_MESSAGES_RECEIVED":
                    case "com.zalrebex.runo.XMPP_MESSAGES_SEND":
                        loadChatByJid(intent.getStringExtra("com.zalrebex.runo.c_jid"), true);
                        break;
                    case "CHAT_IS_PINNED":
                        loadChatByJid(intent.getStringExtra("com.zalrebex.runo.c_jid"), true);
                        break;
                    default:
                        loadChatByJid(intent.getStringExtra("com.zalrebex.runo.c_jid"), false);
                        break;
                }

                Logger.debug(TAG, "!!!!!Receive " + intent.getAction());
            }
        };
    }

    /**
     * Five receivers are registered on the activity, and unregisterReceivers removes the same
     * five, so a receiver added here must be removed there too.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrebex.runo.XMPP_NOTIFICATION_UNREAD_MSG");
        intentFilter.addAction("com.zalrebex.runo.XMPP_MESSAGES_RECEIVED");
        intentFilter.addAction("com.zalrebex.runo.XMPP_MESSAGES_SEND");
        // showDeleteDialog sends this badge action itself, without a c_jid, so here it changes
        // nothing.
        intentFilter.addAction("com.zalrebex.runo.ScreenTabSms.badge");
        intentFilter.addAction("com.zalrebex.runo.GROUP_CHAT_UPDATED");
        intentFilter.addAction("com.zalrebex.runo.GROUP_CHAT_CHANGE_ROOM_AVA");
        intentFilter.addAction("CHAT_IS_PINNED");
        getActivity().registerReceiver(inboxReceiver, intentFilter);

        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.zalrebex.runo.MUTE_CHANGED"));

        IntentFilter contactReceiverFilter = new IntentFilter();
        contactReceiverFilter.addAction("com.zalrebex.runo.PROFILE_PICTURE_INTENT");
        contactReceiverFilter.addAction("com.zalrebex.runo.PROFILE_PICTURE_USER_NUMBER");
        contactReceiverFilter.addAction("com.zalrebex.runo.PROFILE_PICTURE_TYPE");
        contactReceiverFilter.addAction("com.zalrebex.runo.PROFILE_PICTURE_IS_DELETEED");
        contactReceiverFilter.addAction("com.zalrebex.runo.updateImageCache");
        getActivity().registerReceiver(contactReceiver, contactReceiverFilter);

        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.runo.INST_SEEN"));
        getActivity().registerReceiver(messagesUpdateReceiver, new IntentFilter("com.zalrebex.runo.XMPP_MESSAGES_UPDATE"));
    }

    /**
     * Must be paired with registerReceivers, since Android throws IllegalArgumentException when
     * unregistering a receiver that isn't registered.
     */
    private void unregisterReceivers() {
        getActivity().unregisterReceiver(inboxReceiver);
        getActivity().unregisterReceiver(this.contactReceiver);
        getActivity().unregisterReceiver(this.seenReceiver);
        getActivity().unregisterReceiver(this.messagesUpdateReceiver);
        getActivity().unregisterReceiver(this.muteReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen service runs only between onResume and onPause.
        getScreenService().start();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "!!! onPause");
        super.onPause();
        getScreenService().stop();
    }

    @Override
    public void refresh() {
        // Rebinds every row without re-sorting; updateChats sorts before calling it.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        adapter.refreshSelection();
    }

    @Override
    public List<Object> getSelectedItems() {
        // Returns the adapter's getItems result as is.
        return adapter.getItems();
    }


    @Override
    public void onMessagesLoaded(List<Conversation> conversations) {
        // The conversations are copied into a new Object list to match setItems' parameter type,
        // and searchText is passed along with them.
        adapter.setItems(new ArrayList<Object>(conversations), searchText);
    }

    @Override
    public void onMenuAction(MenuItem item) {
        // Two independent checks; any other item is ignored.
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }

        if (item.getItemId() == R.id.delete_history_list_more) {
            showDeleteDialog();
        }
    }

    @Override
    public void updateChats(List<Conversation> chats, boolean isReceived) {
        // Each chat is handed to the conversation manager with isReceived, then the adapter is
        // re-sorted once and redrawn; an empty list still causes a sort and a redraw.
        for (int i = 0; i < chats.size(); i++) {
            getConversationManager().updateConversation(chats.get(i), isReceived);
        }
        adapter.sortItems();
        refresh();
    }

    /**
     * The clicked row's type picks the action. Conversation rows have their unread count cleared
     * and are marked read before opening. Contact rows open a chat with that contact. Message hits
     * look up their conversation by the message's chat jid and open it at that message id, or do
     * nothing if no conversation is found. Other types are only logged.
     */
    private void onItemClick(int position) {
        ChatListItem item = (ChatListItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                Conversation conversation = (Conversation) item;
                if (conversation.getUnreadCount() > 0) conversation.setUnreadCount(0);
                conversation.setRead(true);
                openConversation(conversation);
                Logger.info(TAG, "CHAT_CONTACTS");
                break;
            case ZANGI_CONTACT:
                Logger.info(TAG, "OTHER_CONTACTS");
                openContactChat((ZangiContact) item);
                break;
            case ZANGI_MESSAGE:
                Logger.info(TAG, "MESSAGES");
                ZangiMessage msg = (ZangiMessage) item;
                Conversation chat = getConversationManager().getConversationByJid(msg.getChat());
                if (chat != null) {
                    if (chat.getUnreadCount() > 0) chat.setUnreadCount(0);
                    chat.setRead(true);
                    openConversationAtMessage(chat, msg.getId());
                }
                break;
            default:
                Logger.info(TAG, "default");
                break;
        }
    }

    /**
     * The search-miss state: subtitle hidden, layout shown, title at the header size.
     */
    private void showNoResults() {
        noMessageText.setVisibility(View.INVISIBLE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noMessagesTitle.setText(R.string.no_found_results);
        noMessagesTitle.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
        noMessagesTitle.setTextSize(headerTextSize);
    }

    /**
     * The plain state shows the subtitle but hides the layout; applyResults or the load tasks then
     * decide whether the layout becomes visible.
     */
    private void showNoMessages() {
        noMessagesTitle.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.INVISIBLE);
        noMessagesTitle.setTextColor(getResources().getColor(R.color.color_black));
        noMessagesTitle.setTextSize(textSize);
    }

    /**
     * Cancels any running search, then queries on the application's main executor. Results apply
     * on the UI thread only if the task wasn't cancelled first, so fast typing shows only the
     * latest query's results.
     */
    public void searchMessages(final String text) {
        cancelQueryTask();

        queryTask = new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... params) {
                return queryMessages(params);
            }

            @Override
            protected void onPostExecute(List<Object> result) {
                applyResults(result);
            }

            protected List<Object> queryMessages(Void... params) {

                // searchItems gets the query, groupMode and whether this is the forward screen.
                return MessageContentRenderer.searchItems(text, groupMode, screenType == ScreenType.FORWARD_SCREEN);
            }

            protected void applyResults(List<Object> messages) {
                super.onPostExecute(messages);

                if (adapter == null) return;

                // A non-empty query with no hits shows the no-results state; anything else uses
                // the plain state, which keeps the layout hidden unless the block below shows it.
                if (messages.size() == 0 && text.length() > 0)
                    showNoResults();
                else
                    showNoMessages();

                adapter.setItems(messages, text);

                // Only the unfiltered list decides the delete item and the empty layout. Delete is
                // enabled when the list has any item, a header included. The empty layout shows
                // when the list is empty or holds just one TabHeaderItem; for example, a result of
                // only a header shows it with the group or plain title, chosen by groupMode.
                if (text == null || text.isEmpty()) {
                    setDeleteEnabled(deleteHistoryItem, messages == null || messages.size() != 0);
                    if (messages.size() == 0 || (messages.size() == 1 && messages.get(0) instanceof TabHeaderItem)) {
                        if (groupMode)
                            noMessagesTitle.setText(R.string.no_group_messages_title);
                        else
                            noMessagesTitle.setText(R.string.no_messages_title);
                        noMessagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        noMessagesLayout.setVisibility(View.GONE);
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Refreshes a single conversation. The background step looks it up by jid and formats it with
     * DateUtils.formatConversation, giving a list of zero or one. If it is found, its row is
     * updated with changeHeaderValue; if not, the row for that jid is removed, which covers
     * deleted chats. Delete is then enabled when the adapter is non-empty, and the empty layout
     * shows only when nothing was found and the adapter is empty. A null jid returns at once.
     */
    public void loadChatByJid(final String jid, final boolean changeHeaderValue) {
        if (jid == null) return;

        chatTask = new AsyncTask<String, Void, List<Conversation>>() {
            @Override
            protected List<Conversation> doInBackground(String... params) {
                return loadChat(params);
            }

            @Override
            protected void onPostExecute(List<Conversation> result) {
                applyChats(result);
            }

            protected List<Conversation> loadChat(String... jid) {
                List<Conversation> messages = new ArrayList<Conversation>();

                Conversation conversation = DateUtils.formatConversation(getConversationManager().getConversationByJid(jid[0]));
                if (conversation != null) {
                    messages.add(conversation);
                }

                return messages;
            }

            protected void applyChats(List<Conversation> messages) {
                super.onPostExecute(messages);

                if (adapter == null) return;
                if (messages.size() > 0) {
                    for (Conversation conversation : messages) {
                        adapter.updateItem(conversation, changeHeaderValue);
                    }
                } else {
                    adapter.removeItem(jid);
                }

                setDeleteEnabled(deleteHistoryItem, adapter.size() != 0);

                if (messages.size() == 0 && adapter.size() == 0) {
                    if (groupMode)
                        noMessagesTitle.setText(R.string.no_group_messages_title);
                    else
                        noMessagesTitle.setText(R.string.no_messages_title);
                    noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), jid);
    }

    /**
     * Works like loadChatByJid but looks up by id; an id of 0 returns at once, and a missing
     * conversation leaves the adapter unchanged instead of removing a row.
     */
    public void loadChatById(final long id, final boolean changeHeaderValue) {
        if (id == 0) return;

        chatTask = new AsyncTask<Long, Void, List<Conversation>>() {
            @Override
            protected List<Conversation> doInBackground(Long... params) {
                return loadChat(params);
            }

            @Override
            protected void onPostExecute(List<Conversation> result) {
                applyChats(result);
            }

            protected List<Conversation> loadChat(Long... id) {
                List<Conversation> messages = new ArrayList<Conversation>();

                Conversation conversation = DateUtils.formatConversation(getConversationManager().getConversationById(id[0]));
                if (conversation != null) {
                    messages.add(conversation);
                }

                return messages;
            }

            protected void applyChats(List<Conversation> messages) {
                super.onPostExecute(messages);

                if (adapter == null) return;
                if (messages.size() > 0) {
                    for (Conversation conversation : messages) {
                        adapter.updateItem(conversation, changeHeaderValue);
                    }
                }
                setDeleteEnabled(deleteHistoryItem, adapter.size() != 0);

                if (messages.size() == 0 && adapter.size() == 0) {
                    if (groupMode)
                        noMessagesTitle.setText(R.string.no_group_messages_title);
                    else
                        noMessagesTitle.setText(R.string.no_messages_title);
                    noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), id);
    }

    /**
     * cancel(false) doesn't interrupt a query already running in the background; it only keeps
     * onPostExecute from applying the result.
     */
    private void cancelQueryTask() {
        if (queryTask != null && !queryTask.isCancelled()) {
            queryTask.cancel(false);
        }
    }

    /**
     * Deletes only group conversations in groupMode, otherwise all conversations. It then
     * broadcasts the badge action so counters update (it has no c_jid, so this fragment's own
     * receiver ignores it), and re-runs the current search, which empties the list.
     */
    public void showDeleteDialog() {
        DialogUtils.createBuilder(getActivity())
                .setTitle(R.string.delete_all)
                .setMessage(R.string.delete_all_conversations)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (groupMode)
                            getConversationManager().deleteAllGroupConversations();
                        else
                            getConversationManager().deleteAllConversations();

                        getActivity().sendBroadcast(new Intent("com.zalrebex.runo.ScreenTabSms.badge"));
                        searchMessages(searchText);
                        // After a delete, the home activity's toolbar visibility is recomputed
                        // through its static instance.
                        HomeActivity.getInstance().setVisibilityToolbar();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens ChatSettingsFragment through the screen service; both the options menu and the host
     * menu action come here.
     */
    public void openSettings() {
        getScreenService().showFragment(ChatSettingsFragment.class);
    }

    public SearchResultsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Takes effect only when called before onCreateView, because the adapter is built with the
     * listener there.
     */
    public void setClickListener(ChatHistoryListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * False until onCreateOptionsMenu has set searchItem.
     */
    public boolean isSearchExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * Collapses the search view and resets its show-as-action flags to show-if-room with a
     * collapsible action view; returns false when the menu hasn't been created.
     */
    public boolean collapseSearch() {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
            MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            return true;
        }
        return false;
    }
}
