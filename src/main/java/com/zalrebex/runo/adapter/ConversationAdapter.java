/*
 * Feeds a chat ListView with one row per message and keeps the list's order, grouping flags,
 * unread separator and selection in step with messages that are received, sent, edited or deleted.
 * getView turns each message's strict type into a case, and each case calls a get method. That
 * method either inflates a row through its build method or reuses the holder tagged on a recycled
 * row, then binds content with fill and listeners, headers and status icons with update.
 * updateItem and updatePlayItems rerun the update step on rows already on screen. The items list,
 * the smiley and width caches filled on executor threads, the unread separator and the
 * ConversationMenu selection are shared by these paths, and several flows post their results back
 * to the main thread. setZangiChat and setScreenChat must run before setItems or addItem, because
 * both methods read the conversation and the screen that those setters store.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.runo.listeners.SelectionListener;
import com.zalrebex.runo.listeners.TextClickListener;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.fragments.MessageListFragment;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.contacts.ContactAvatarLoader;
import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.runo.screens.loaders.StickerDefaultAmazonLoader;
import com.zalrebex.runo.screens.loaders.StickerLoader;
import com.zalrebex.runo.screens.loaders.StickerMarketLoader;
import com.zalrebex.runo.screens.loaders.ThumbnailLoader;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.screens.sms.GroupInfoFragment;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.NamedTimer;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.runo.StickerMarketActivity;
import com.zalrebex.runo.ZangiMainApplication;
import com.zalrebex.runo.actions.ContactOption;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.runo.helpers.ActivityHelper;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.runo.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.runo.screens.BaseFragmentActivitySingle;
import com.zalrebex.runo.screens.settings.free.minutes.InviteContactsFragment;
import com.zalrebex.runo.screens.single.SingleScreenFragment;
import com.zalrebex.runo.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.runo.screens.sms.ScreenMap;
import com.zalrebex.runo.screens.sms.ForwardScreen;
import com.zalrebex.runo.screens.contacts.ContactColorResolver;
import com.zalrebex.runo.navigation.Navigator;
import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.services.player.VoicePlayer.PlaybackState;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.FormatUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.MessageContentRenderer;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;
import com.zalrebex.zangi.core.services.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.utils.tasks.TaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * ListView recycles row views per view type, so each fill and update method has to reset every
 * view state it may have changed for an earlier message: visibility, alpha, background, compound
 * drawables and listeners. A state that one branch sets and another branch leaves alone carries
 * over to the next message bound into that reused row.
 */
public class ConversationAdapter extends BaseAdapter {

    private static final int TYPE_MAX_COUNT = 34;
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Supplies the ListView used to map a message index to an on-screen child as child = index -
     * firstVisiblePosition. Its getListView can still return null during a new chat's first fill,
     * which notifyDataSetChanged checks before touching transcript mode.
     */
    private MessageListFragment listFragment;
    private FragmentActivity mActivity;
    /**
     * Banner shown when incoming messages land below the visible area. The constructor attaches
     * infoClickListener to it right away, so a null view passed as infoText fails during
     * construction.
     */
    private TextView mInfoMessageViewGroup = null;

    public Navigator mScreenService;
    // Menu
    private ConversationMenu mMenu4Chat;

    private LayoutInflater mInflater;

    /**
     * Color read from R.color.color_black_trans_3 and painted behind selected rows. getView,
     * selectedItemsOnClick and selectedItemsOnLongClick apply it, and setting 0 clears it.
     */
    private int black_20_percent_opacity;
    private ConversationFragment mScreenChat;

    /**
     * Backing list in display order, including the synthetic unread separator. addItem keeps it
     * sorted by ZangiMessage.compareTo through sortedAdd; setItems swaps in the caller's list and
     * addItems prepends a batch. Most mutators lock on the list object itself.
     */
    private List<ZangiMessage> items = new ArrayList<>();

    /**
     * Incoming messages that arrived while the user was scrolled up, kept sorted with sortedAdd.
     * Its size tells addItem where to put the separator, and it is emptied when the row of
     * unreadMessage is bound or the separator is removed.
     */
    private List<ZangiMessage> unreaditems = new ArrayList<>();
    /**
     * Message whose row, when getView binds it, hides the banner and empties unreaditems. addItem
     * sets it from unreaditems.
     */
    ZangiMessage unreadMessage = null;

    /**
     * Loads sender avatars for incoming rows, with chat_default_avatar as the placeholder while
     * loading.
     */
    private ContactAvatarLoader avatarInitialLoader = null;
    /**
     * Decodes map snapshots stored under FilePaths.MAP_DIR and rounds their corners by the 4dp
     * radius set up in the constructor.
     */
    private LinkImageLoader mapImageLoader;
    /**
     * Decodes cached link preview images from LINK_PREVIEW_DIR as they are stored, with no
     * rounding.
     */
    private LinkImageLoader linkImageLoader;
    /**
     * Used by the media holders' bindMessage overrides to load image and video thumbnails, with
     * deletet_file as the fallback drawable.
     */
    private ThumbnailLoader thumbnailLoader;
    /**
     * The three sticker loaders are picked by sticker id range in the sticker fill and update
     * methods: 1000 to 1999 and unresolved ids with a known tag use this one.
     */
    private StickerLoader stickerLoader;
    private StickerDefaultAmazonLoader stickerDefaultAmazonLoader;
    private StickerMarketLoader stickerMarketLoader;

    /**
     * display name contactId/Name pair collection
     */
    private ConcurrentHashMap<String, ColoredName> contactNamesHM = new ConcurrentHashMap<String, ColoredName>();

    private Context mContext;

    /**
     * Conversation on screen, set by setZangiChat. Bind paths read isGroup, isPersonal,
     * isBroadcast and getContactId from it, so it must be set before any row is built or any item
     * is added.
     */
    private Conversation zangiChat;

    private String displayName;
    /**
     * Message id to Spanned text after smiley replacement. The emoji tasks fill it on executor
     * threads under smilesDynWidthSync; bind methods use a present entry in place of reparsing
     * HTML, and the edited-message paths remove the entry so the text is parsed again.
     */
    private Map<String, Spanned> smiliesMap;
    /**
     * Message id to measured width in pixels: message text plus formatted date plus
     * additional_dimensions. setOrientation compares it with maxBubbleWidth to choose a horizontal
     * or vertical bubble.
     */
    private Map<String, Float> dynamicWidthMap;
    /**
     * 72% of the shorter screen side, in pixels. For a 1080 x 1920 screen, 1080 * 72 / 100 = 777
     * with integer division.
     */
    private int maxBubbleWidth = 0;
    /**
     * Extra width added to every measured bubble: outgoing date start padding plus a 50dp sticker
     * radius plus outgoing date end padding, all in pixels.
     */
    private int additional_dimensions;
    /**
     * 50dp in pixels plus the outgoing sticker date end padding. fillStickerOutgoingView adds it
     * to the measured time text to set the sticker view's minimum width.
     */
    private float stickerDateLenght;
    private Resources res;

    /**
     * Receives the menu item ids built by menuDialogForTextMessage and showMenuDialogForSticker.
     * When it is null those taps build their list and show nothing.
     */
    private SelectionListener messageClickHandler;
    /**
     * Set by setScreenChat and separate from mScreenChat, which the constructor receives. addItem,
     * setItems and editMessage use this field, and getScreenChat returns it.
     */
    private ConversationFragment screenChat;
    private NamedTimer zangiTimer;
    /**
     * Search mode. CONTACTS dims rows whose sender differs from searchKey; DATE dims rows on
     * another day than the time held in searchKey; any other value shows all rows at full alpha.
     */
    private SearchType searchBy;
    /**
     * In DATE mode the bind methods parse this with Long.parseLong; in CONTACTS mode it is
     * compared with ZangiMessage.getFrom; it is also handed to the text highlighting helpers.
     */
    private String searchKey;
    /**
     * Lock shared by calculateEmojiAndWidth and calculateEmojisAndWidths. Both test
     * smiliesMap.containsKey under it before parsing, so one message id is parsed at most once
     * until its entry is removed.
     */
    private final Object smilesDynWidthSync = new Object();
    /**
     * True while the unread separator sits in items. addItem reads it so the separator is inserted
     * once per unread run; removeUnreadInfoMessage clears it.
     */
    private boolean isUnreadMessage = false;
    private int incomingMessageCount;
    /**
     * Unread count passed to setZangiChat. The next setItems uses it to place the separator and
     * then sets it back to 0.
     */
    private int unreadMessagesCount;
    /**
     * The latest batch task from calculateEmojisAndWidths. onDestroy cancels it, and the batch
     * loop reads this field on each pass to stop early.
     */
    private AsyncTask asyncTask;
    /**
     * Synthetic message used as the unread separator row. The same instance is inserted by addItem
     * and setItems and removed by removeUnreadInfoMessage, and items.indexOf finds it by that
     * identity.
     */
    private ZangiMessage unreadMsg = new ZangiMessage();
    /**
     * Read once at construction from AppConfig.switchToLeft. It selects the _left layouts and
     * bubble drawables everywhere in this adapter.
     */
    private boolean isLeftHanded = false;
    /**
     * Size of the last non-empty batch passed to addItems.
     */
    int itemsSize = 0;

    /**
     * Scrolls toward the end of the list and hides the banner. The lock on items keeps the size
     * read here from overlapping a concurrent add.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            synchronized (items) {
                listFragment.getListView().smoothScrollToPosition(items.size());
                view.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Matches an optional plus sign followed by 9 to 20 digits. "+123456789" and "0123456789"
     * match, "12345678" is too short. Linkify prefixes matches with "tel:", and
     * linkClickFunctional then needs a length over 12, which the shortest match, "tel:123456789"
     * at 13 characters, meets.
     */
    Pattern phonePattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    /**
     * Taps inside message text: in selection mode the tap toggles the row, a tap on a link opens
     * it, and a tap elsewhere in the text opens the text menu for the message at that position.
     */
    TextClickListener mLinkMovementMethodClickListener = new TextClickListener() {
        @Override
        public void onTextClick(View view, String link, int position) {
            if (isInSelectedMode()) {
                selectedItemsOnClick(position, view);
            } else if (link != null) {
                linkClickFunctional(link);
            } else {
                ZangiMessage message = items.get(position);
                menuDialogForTextMessage(message.getMsg(), mContext, message);
            }
        }
    };

    /**
     * Read once per adapter from com.zalrebex.runo.CHAT_SOUND, default true, so changing the
     * setting affects adapters created afterwards.
     */
    private final boolean isTurnChatSounds = CoreEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.runo.CHAT_SOUND", true);

    /**
     * Pixel sizes of message and date text. calculatewidth and setOrientation measure with them,
     * and setGroupChatContactName subtracts date_text_size from the name width.
     */
    private int msg_text_size;
    private int date_text_size;
    /**
     * Name written before outgoing lines by the copy action; set through setMyFullName.
     */
    private String myFullName;

    public ConversationAdapter(ConversationFragment screen, Context context, FragmentActivity activity, MessageListFragment listView,
                               TextView infoText,  View menu) {
        // The screen passed here is kept as mScreenChat for video call checks, panel hiding and
        // opening sender info; screenChat is set separately by setScreenChat.
        mScreenChat = screen;
        mInflater = LayoutInflater.from(context);
        isLeftHanded = RunoEngine.getInstance().getConfigurationService().getBoolean(AppConfig.switchToLeft, false);
        mContext = context;
        // API 23 added the two-argument getColor that takes a theme; older devices only have the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            black_20_percent_opacity = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
        } else {
            black_20_percent_opacity = context.getResources().getColor(R.color.color_black_trans_3);
        }
        mActivity = activity;
        mScreenService = ((RunoEngine) RunoEngine.getInstance()).getNavigator();
        // Worked example: a 720 x 1280 screen gives min 720 and maxBubbleWidth 720 * 72 / 100 =
        // 518.
        int[] screenDimensions = DimenUtils.getScreenSize(mActivity);
        int minOfScreenWidth = Math.min(screenDimensions[0], screenDimensions[1]);
        maxBubbleWidth = minOfScreenWidth * 72 / 100;
        res = context.getResources();

        this.listFragment = listView;
        this.mInfoMessageViewGroup = infoText;
        if (!screen.isInVideoCall()) {
            initMenu4chat(menu);
        }
        msg_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
        date_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
        int outgoingDateMarginStart = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
        int outgoingDateMarginEnd = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
        float outgoingStatusMarginEnd = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
        int stickerRadius = DimenUtils.dpToPx(50);
        // For example, with 8px and 10px date paddings and a 50dp radius that dpToPx turns into
        // 150px, additional_dimensions is 8 + 150 + 10 = 168.
        additional_dimensions = outgoingDateMarginStart + stickerRadius + outgoingDateMarginEnd;
        stickerDateLenght = stickerRadius + outgoingStatusMarginEnd;
        // mInfoMessageViewGroup has just been set from infoText above, so this line depends on
        // that order.
        mInfoMessageViewGroup.setOnClickListener(infoClickListener);
        // Corner radius of 4dp in pixels, captured by the map loader's decode method below.
        final int radius = DimenUtils.toPixels(4f, context.getResources());
        mapImageLoader = new LinkImageLoader(activity, true) {
            @Override
            protected Bitmap decode(Object data) {
                // The loader passes the file path string as data; decodeFile returns null when the
                // file cannot be decoded, and the result then goes to makeRounded as is.
                Bitmap bitmap = BitmapFactory.decodeFile((String) data);
                return FileTypeUtils.makeRounded(bitmap, radius);
            }
        };
        linkImageLoader = new LinkImageLoader(activity, true) {
            @Override
            protected Bitmap decode(Object data) {
                return BitmapFactory.decodeFile((String) data);
            }
        };
        thumbnailLoader = new ThumbnailLoader(context);
        avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
        smiliesMap = new HashMap<String, Spanned>();
        dynamicWidthMap = new HashMap<String, Float>();

        stickerLoader = new StickerLoader(context);
        stickerDefaultAmazonLoader = new StickerDefaultAmazonLoader(context);
        stickerMarketLoader = new StickerMarketLoader(context);
        // Prepares the separator message once; its time and id come from the moment the adapter is
        // built.
        createUnreadMessageType();
    }

    public void setMessageClickHandler(SelectionListener messageClickHandler) {
        this.messageClickHandler = messageClickHandler;
    }

    public void setSearchBy(SearchType type) {
        this.searchBy = type;
    }

    /**
     * Changes the search key and mode together and redraws every row, since each fill method reads
     * both to set row alpha and highlights.
     */
    public void setSearchKey(String key, SearchType searchBy) {
        this.searchKey = key;
        setSearchBy(searchBy);
        notifyDataSetChanged();
    }

    public String getSearchKey() {
        return searchKey;
    }

    private boolean canShowInfo(List<ZangiMessage> selection, boolean isGroup) {
        // True only when exactly one message is selected in a group chat, is outgoing, and has
        // status 1 or above. Two selected messages, an incoming one or status 0 all give false, as
        // does a null list.
        return null != selection && selection.size() == 1
                ? isGroup && !selection.get(0).isIncoming() && selection.get(0).getMsgStatus() >= 1
                : false;
    }

    private void checkMediaAvailable(ZangiMessage msg) {
        // The existence check runs on the main executor off the UI thread, and only the toast is
        // posted back with runOnUiThread. Messages that are not file messages, or a missing
        // storage permission, skip the check.
        if (msg.isFileMessage() && ZangiApplication.haveStoragePermission(mActivity, true)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    File f = new File(msg.getFilePath());
                    if (!f.exists()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ScreenFragment.showMessage(mActivity, R.string.deleted_item_forward);
                            }
                        });
                    }
                }
            };
            ZangiApplication.getMainExecutorService().submit(task);
        }
    }

    private boolean canShowInfo(ZangiMessage msg, boolean isGroup) {
        // Single-message form of the info rule: group chat, outgoing and status at least 1; a null
        // message gives false.
        return null != msg
                ? isGroup && !msg.isIncoming() && msg.getMsgStatus() >= 1
                : false;
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    public void notifyDataSetChanged(boolean onBottom) {
        // The list fragment's view comes later than a new chat's first (empty) fill.
        if (listFragment.getListView() == null) {
            super.notifyDataSetChanged();
            return;
        }
        // ALWAYS_SCROLL makes the ListView jump to the bottom on this change, as addItem wants for
        // outgoing messages; NORMAL only scrolls when the last row is already visible.
        if (onBottom) {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
        super.notifyDataSetChanged();

    }

    private void createUnreadMessageType() {
        // Type set by its int value; getView draws the separator through whichever case
        // getMsgStrictType gives for it.
        unreadMsg.setMsgTypeByInt(18);
        long time = System.currentTimeMillis();
        unreadMsg.setTime(time);
        // Id built from the construction time, so each adapter's separator carries its own id.
        unreadMsg.setMsgId("msgId" + time);
    }

    private void initMenu4chat(View menu) {
        // Wires the five menu buttons; with no menu view the adapter runs without selection, and
        // mMenu4Chat stays null.
        if (menu != null) {
            mMenu4Chat = new ConversationMenu(menu);
            mMenu4Chat.setMenuVisibility(View.GONE);
            mMenu4Chat.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });
            mMenu4Chat.setClearListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two-option dialog is offered only if nothing selected is incoming, every
                    // selected message passes TimeFormatter.isDeletable and the chat is not a
                    // group; otherwise each selected message is deleted locally right away.
                    List<ZangiMessage> selection = mMenu4Chat.getSelectedMessages();
                    boolean hasIncoming = mMenu4Chat.hasIncoming(selection);
                    if (!hasIncoming && canDeleteEverywhere(mMenu4Chat.getSelectedMessages()) && !zangiChat.isGroup()) {
                        showSuggestionDeleteMessage(mMenu4Chat.getSelectedMessages());
                    } else {
                        for (ZangiMessage msg : mMenu4Chat.getSelectedMessages()) {
                            // Each deleteMessage call removes its item, persists the deletion and
                            // may delete an emptied conversation.
                            deleteMessage(msg);
                        }
                        if (!mScreenChat.isInVideoCall()) {
                            mMenu4Chat.clearSelection();
                        }
                    }
                }
            });
            mMenu4Chat.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<ZangiMessage> selection = mMenu4Chat.getSelectedMessages();
                    // Sorting orders the ids by ZangiMessage.compareTo. getSelectedMessages
                    // returns the menu's own list, so the selection itself is reordered too.
                    ArrayList<String> ids = new ArrayList<String>(selection.size());
                    Collections.sort(selection);
                    boolean hasDeletedFile = false;
                    for (ZangiMessage msg : selection) {
                        ids.add(msg.getMsgId());
                        if (msg.isFileMessage()) {
                            // Without storage permission the whole forward stops here, leaving the
                            // selection as it was.
                            if (!ZangiApplication.haveStoragePermission(mActivity, true))
                                return;
                            File f = new File(msg.getFilePath());
                            // A file message whose local file is gone blocks the forward: the
                            // toast is shown and the selection cleared, and no ids are forwarded.
                            if (!f.exists()) {
                                hasDeletedFile = true;
                            }
                        }
                    }

                    if (hasDeletedFile) {
                        DialogUtils.showToast(mContext, R.string.deleted_item_forward, true);
                        mMenu4Chat.clearSelection();
                        notifyDataSetChanged();
                    } else {
                        forwardMessages(ids);
                    }
                }
            });
            mMenu4Chat.setCopyListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The peer name comes from the saved contact for the chat's contact id; with
                    // no contact, the number is formatted against the local number and a profile
                    // lookup supplies the display name.
                    ZangiContact contact = RunoEngine.getInstance().getContactService()
                            .getContactByExtId(zangiChat.getContactId());
                    String localNumber = ContactNameFormatter.getLocalNumber();
                    List<ZangiMessage> items = mMenu4Chat.getSelectedMessages();
                    String text = "";
                    Collections.sort(items);
                    String name = null;
                    if (contact != null) {
                        name = contact.getName();
                    } else {
                        String number = ContactNameFormatter.formatNumber(zangiChat.getPhoneNumber(), localNumber, true);
                        name = ContactNameUtils.getDisplayName(RunoEngine.getInstance().getProfileService().getProfile(number),
                                zangiChat.getPhoneNumber());
                    }

                    // Each message becomes "[time] name: " plus a space, the text and a newline,
                    // in sorted order. For example "[10:02] Ann:  hi\n".
                    for (ZangiMessage msg : items) {
                        String fullName;
                        if (msg.isIncoming()) {
                            fullName = "[" + com.zalrebex.zangi.core.d.DateUtils.formatTime(msg.getTime().longValue(), mContext) + "] " + name + ": ";

                        } else {
                            fullName = "[" + com.zalrebex.zangi.core.d.DateUtils.formatTime(msg.getTime().longValue(), mContext) + "] " + getMyFullName() + ": ";
                        }
                        text += fullName + " " + msg.getMsg() + "\n";
                    }
                    // The joined text is passed through AnimationUtils.removeCharacter with the
                    // newline character before it goes to the clipboard under the label
                    // conversation_text.
                    String changedMessage = AnimationUtils.removeCharacter(text, Character.valueOf('\n'));
                    ActivityHelper.copyToClipboard(mActivity, "conversation_text", changedMessage);
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });
            mMenu4Chat.setStatusInfoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ZangiMessage> list = mMenu4Chat.getSelectedMessages();
                    // Reads the first selected message; the button is visible only when
                    // canShowInfo allows it, which needs exactly one selected.
                    ZangiMessage message = list.get(0);
                    showGroupMsgInfoScreen(message);
                }
            });
        }
    }

    private void showGroupMsgInfoScreen(ZangiMessage message) {
        // The conversation jid and message id go to GroupInfoFragment under the keys it reads.
        Bundle bundle = new Bundle();
        bundle.putString("com.zalrebex.runo.c_jid", message.getChat());
        bundle.putString("com.zalrebex.runo.msg_id", message.getMsgId());
        ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragmentWithBundle(GroupInfoFragment.class, bundle);
    }

    @Override
    public int getItemViewType(int position) {
        // getMsgStrictType(true) gives the view type; getView adds 100 to choose a case.
        // updateItem and updatePlayItems call it with false and match the result against the same
        // 100-based labels directly.
        return items.get(position).getMsgStrictType(true);
    }

    @Override
    public int getViewTypeCount() {
        // Android needs getItemViewType to return values from 0 to this count minus one. Strict
        // types 0 to 33 map to cases 100 to 133 in getView; 14 and 15 have no case there and fall
        // to the default text row.
        return 35;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ZangiMessage getItem(int position) {
        return items.get(position);
    }

    public int getPositionById(long id) {
        // Linear scan comparing database ids. When nothing matches, the result is items.size(),
        // one past the last index, not -1.
        for (ZangiMessage message : items) {
            if (id == message.getId()) {
                // indexOf scans again and returns the first element equal to this one.
                return items.indexOf(message);
            }
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever messages are inserted before a row.
        return position;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void addItem(ZangiMessage message) {
        // binarySearch only works because items is kept sorted by compareTo; a message that
        // compares equal to one already present is treated as a duplicate and dropped.
        synchronized (items) {
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.debug(TAG, "addItem contains!!!!!!!");
                return;
            }
            // sortedAdd with false places the message after the last element not greater than it
            // and does nothing when it is smaller than every element.
            sortedAdd(items, message, false);
        }
        // Uses screenChat and zangiChat, so both setters must have run before the first addItem.
        screenChat.hideEmptyInfo(zangiChat.isPersonal());
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        // Worked example: last visible row 20 and the new incoming message landing at index 23
        // gives 23 - 20 = 3, more than 1, so it counts as unread.
        int index = items.indexOf(message);
        // incoming message below the visible area: remember it as unread and insert the unread separator once
        if (message.isIncoming() && !items.isEmpty() && index - lastVisiblePosition > 1) {
            mInfoMessageViewGroup.setVisibility(View.VISIBLE);
            sortedAdd(unreaditems, message, true);
            if (!isUnreadMessage) {
                synchronized (items) {
                    // The separator goes before the unread messages at the end. With 30 items
                    // after the add and 1 unread entry, it is inserted at index 29, just before
                    // the new message.
                    items.add(items.size() - unreaditems.size(), unreadMsg);
                }
                isUnreadMessage = true;
            }
            if (index >= lastVisiblePosition) {
                unreadMessage = unreaditems.get(unreaditems.size() - 1);
            } else {
                unreadMessage = unreaditems.get(0);
            }
        }
        calculateEmojiAndWidth(message);
        // The date header is worked out as if the new message were the last item, by comparing it
        // with the one before.
        if (isShowGroup(items.size() - 1, getConversationGroup(message))) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        // Recomputes first-in-group flags for the whole list, since the new message can start or
        // extend a run.
        setItemsAvatarsVisibility();
        if (isTurnChatSounds) {
            if (message.isIncoming()) {
                // Receive sound plays for every incoming message; for outgoing ones only VOICE and
                // FILE types play the send sound.
                RunoEngine.getInstance().getSoundService().setReceiveSound(R.raw.receive_message);
                RunoEngine.getInstance().getSoundService().playReceiveSound();
            } else if (message.getMsgType() == ZangiMessage.MessageType.VOICE
                    || message.getMsgType() == ZangiMessage.MessageType.FILE) {
                RunoEngine.getInstance().getSoundService().setSendSound(R.raw.send_voice_message);
                RunoEngine.getInstance().getSoundService().playSendSound();
            }
        }
        // Outgoing messages pin the list to the bottom; incoming ones keep the normal transcript
        // mode so a scrolled-up user is not moved.
        if (!message.isIncoming()) {
            notifyDataSetChanged(true);
        } else {
            notifyDataSetChanged(false);
        }
    }

    public void transferIdCreated(final String msgId, final String altMsgId, final int transferId) {
        Logger.debug(TAG, "!!!!!Transfer id created msg.getMsgId=" + msgId);
        // Scans from the end and matches either id, so both the message's id and the alternate id
        // passed here find the row.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getMsgId().equals(msgId) || items.get(i).getMsgId().equals(altMsgId)) {
                final ZangiMessage msg = items.get(i);
                try {
                    // Maps the item index to a visible child; for rows off screen the child is
                    // null and nothing is attached.
                    final View view = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());

                    // Only visible image and video rows get a new animation and callback; other
                    // types are left to their next bind.
                    if (view != null && (msg.isVideoMessage() || msg.isImageMessage())) {
                        ZangiApplication.getMainExecutorService().submit(new Runnable() {
                            @Override
                            public void run() {
                                // Re-reads the stored message off the UI thread; the row work
                                // below is posted back to the main handler.
                                final ZangiMessage message = CoreEngine.getInstance().getConversationManager().getMessageById(msg.getMsgId());

                                // A null screen means the chat screen has been released, so no row
                                // is touched.
                                if (getScreenChat() == null) {
                                    return;
                                }

                                ZangiApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("NEW_ANIM","btransfer id created = " + transferId + " message status = " + msg.getMsgStatus() + " mgs type = " + msg.getMsgType());

                                        // If the message is no longer in storage, no animation or
                                        // callback is attached to the row; nor when the row was
                                        // recycled for another message meanwhile, whose next bind
                                        // of this message attaches them.
                                        if (message != null) {
                                            // The transfer id is put on the adapter's own copy of
                                            // the message so later binds see it.
                                            msg.setFileTransferId(transferId);
                                            Object tag = view.getTag();
                                            // Both the holder type and its current message id are
                                            // checked, so a row that now shows another message is
                                            // left alone.
                                            if (tag instanceof MediaHolder && message.getMsgId().equalsIgnoreCase(((MediaHolder) tag).getMessageId())) {
                                                MediaHolder vh = (MediaHolder) tag;
                                                prepareMediaAnimation(mContext, message, vh);
                                                vh.setTransferCallback(createAwsCallback(message, vh));
                                                CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, vh.getTransferCallback());
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                } catch (Exception e) {
                    // Only the message of the exception is logged; the loop goes on to older
                    // items.
                    Logger.error(TAG, e.getMessage());
                }
            }
        }
    }


    // Inserts the message after the last element that is not greater than it
    private synchronized void sortedAdd(List<ZangiMessage> array, ZangiMessage message, boolean addFirstIfTailed) {
        // Example: [1, 3, 5] and 4. The scan compares 4 with 5 (negative), then with 3 (not
        // negative), and inserts at index 2 giving [1, 3, 4, 5]. A value equal to an existing one
        // goes after it.
        boolean placed = false;

        if (!array.isEmpty()) {
            // The scan starts at the end, so appending a newer message costs one comparison.
            for (int j = array.size() - 1; j >= 0; j--) {
                int result = message.compareTo(array.get(j));
                if (result >= 0) {
                    array.add(j + 1, message);
                    placed = true;
                    break;
                }
            }
        } else {
            array.add(message);
            placed = true;
        }

        // When the message is smaller than every element it is put first only if addFirstIfTailed
        // is true; with false, as addItem passes for items, it is not added at all.
        if (!placed && addFirstIfTailed) {
            array.add(0, message);
        }
    }


    public void setItems(List<ZangiMessage> items) {
        // A null list is treated as an empty conversation. Only a non-null empty list triggers
        // showEmptyInfo.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            if (items.size() == 0) {
                screenChat.showEmptyInfo(zangiChat.isPersonal());
            } else {
                screenChat.hideEmptyInfo(zangiChat.isPersonal());
            }
        }
        synchronized (this.items) {
            this.items = items;
            // Worked example: 50 messages and 5 unread give freeSize 45, so the separator goes at
            // index 45, before the last 5 messages, and the list scrolls so it sits 150 pixels
            // from the top.
            int size = this.items.size();
            int freeSize = 0;
            freeSize = size - unreadMessagesCount;
            // insert the unread divider before the unread messages and scroll to it
            if (freeSize > 0 && freeSize < size) {
                this.items.add(freeSize, unreadMsg);
                if (size >= unreadMessagesCount) {
                    listFragment.getListView().setSelectionFromTop(items.indexOf(unreadMsg), 150);
                    isUnreadMessage = true;
                    // The count is consumed, so a later setItems on the same conversation adds no
                    // second separator.
                    unreadMessagesCount = 0;

                } else {
                    listFragment.getListView().setSelection(items.indexOf(unreadMsg));
                    isUnreadMessage = true;
                    unreadMessagesCount = 0;
                }
            }
        }
        // The caches, flags and file info are computed for the new list after the swap, then the
        // selection is cleared because its messages may no longer be in the list.
        calculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);
        if (mMenu4Chat != null) {
            mMenu4Chat.clearSelection();
        }

        notifyDataSetChanged();
    }

    private void setLastItemAvatarVisibility(ZangiMessage msg) {

        synchronized (items) {
            // Assumes msg is the last element: it is first in its run when the list has at most
            // one item or the element before it sits on the other side.
            if (items.size() <= 1) {
                msg.setFirstInGroup(true);
            } else if (msg.isIncoming()) {
                if (!(items.get(items.size() - 2)).isIncoming()) {
                    msg.setFirstInGroup(true);
                } else {
                    msg.setFirstInGroup(false);
                }

            } else {
                if ((items.get(items.size() - 2)).isIncoming()) {
                    msg.setFirstInGroup(true);
                } else {
                    msg.setFirstInGroup(false);
                }
            }
        }
    }

    // Marks each message that starts a run of messages from the same side (and, in groups, the same sender)
    private void setItemsAvatarsVisibility() {
        boolean firstInGroupState = false;
        ZangiMessage curItem;
        synchronized (items) {
            // Boxed ordinals compared with equals tell which side the current run belongs to; null
            // means no run is open.
            Number incomingRoleOrdinal = 1;
            Number outgoingRoleOrdinal = 0;
            Number role = null;
            int len = items.size();
            String from = null;
            for (int i = 0; i < len; i++) {
                curItem = items.get(i);
                // Info rows break runs, so the next real message always starts a new run.
                if (curItem.isInfoMessage()) {
                    role = null;
                    from = null;
                    continue;
                }
                if (zangiChat.isGroup()) {
                    if (!curItem.isIncoming()) {
                        if (role == null || !role.equals(outgoingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = outgoingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    } else {
                        // In groups an incoming run also breaks when the sender changes. Example:
                        // incoming A, A, B then outgoing gives true, false, true, true.
                        if (from == null || !(curItem.getFrom()).equals(from) || role == null || !role.equals(incomingRoleOrdinal)) {
                            from = curItem.getFrom();
                            firstInGroupState = true;
                            role = incomingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    }
                } else {
                    if (!curItem.isIncoming()) {
                        if (role == null || !role.equals(outgoingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = outgoingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    } else {
                        // In one-to-one chats only the side matters; consecutive incoming messages
                        // after the first all get false.
                        if (role == null || !role.equals(incomingRoleOrdinal)) {
                            firstInGroupState = true;
                            role = incomingRoleOrdinal;
                        } else {
                            firstInGroupState = false;
                        }
                    }
                }

                curItem.setFirstInGroup(firstInGroupState);

            }
        }
    }

    public void addItems(List<ZangiMessage> items) {
        // Returns without change on an empty batch or before setZangiChat has run.
        if (items == null || items.size() == 0 || zangiChat == null) {
            return;
        }

        itemsSize = items.size();
        synchronized (this.items) {
            // The batch is prepended without sorting, so it must be sorted and older than
            // everything already shown.
            this.items.addAll(0, items);
        }

        // Emoji and width work runs only for the new batch; avatar flags and date headers are
        // recomputed for the whole list because the join point can change them.
        calculateEmojisAndWidths(items);
        setItemsAvatarsVisibility();
        fileInfoJsonParseThread(items);
        setDateVisibility(this.items);
        notifyDataSetChanged();
    }

    private void setDateVisibility(List<ZangiMessage> messageList) {
        // isShowGroup reads the adapter's items, so positions line up only when this is given that
        // list, as every call here does.
        for (int index = 0; index < messageList.size(); index++) {
            String date = getConversationGroup(messageList.get(index));
            boolean isShow = isShowGroup(index, date);
            if (isShow) {
                messageList.get(index).setShowDate(true);
            } else {
                messageList.get(index).setShowDate(false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void calculateEmojiAndWidth(ZangiMessage msg) {
        // One-off task on the main executor for a single message; its result is written into
        // smiliesMap and dynamicWidthMap.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return emojiWidth((ZangiMessage[]) params);
            }

            protected Void emojiWidth(ZangiMessage... params) {

                synchronized (smilesDynWidthSync) {
                    ZangiMessage msg = params[0];
                    if (msg == null) {
                        return null;
                    }
                    Spanned spanned;
                    String message = "";
                    boolean isMessage = false;
                    // Type ordinal 0 also gets a bubble width. Ordinals 1 and 2 only get the
                    // smiley spans of their file description cached, as in the batch task.
                    switch (msg.getMsgTypeOrdinal()) {
                        case 0:
                            message = msg.getMsg();
                            isMessage = true;
                            break;
                        case 1:
                        case 2:
                            message = msg.getFileDescription();
                            break;
                        default:
                            break;
                    }
                    // A null or empty text leaves both caches without an entry, so bind methods
                    // fall back to their own parsing.
                    if (message == null || message.isEmpty()) {
                        return null;
                    }

                    // Already parsed, possibly by the batch task that shares the lock.
                    if (smiliesMap.containsKey(msg.getMsgId())) {
                        return null;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    // replaceSmiles writes HTML into the builder; Html.fromHtml with
                    // HtmlImageGetter turns it into spans with images, and fixSmileSpans adjusts
                    // those spans using the builder.
                    DateUtils.replaceSmiles(message, stringBuilder);
                    spanned = Html.fromHtml(stringBuilder.toString(), new HtmlImageGetter(res, false), null);
                    AnimationUtils.fixSmileSpans(stringBuilder, spanned);
                    smiliesMap.put(msg.getMsgId(), spanned);
                    if (isMessage) {
                        calculatewidth(msg.getMsgId(), msg.getTime(), spanned);
                    }
                    return null;
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new ZangiMessage[]{msg});
    }

    @SuppressWarnings("unchecked")
    private void calculateEmojisAndWidths(List<ZangiMessage> messages) {

        // The finished task is stored in asyncTask so onDestroy can cancel it.
        asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return emojiWidths((List<ZangiMessage>[]) params);
            }

            protected Void emojiWidths(List<ZangiMessage>... params) {

                synchronized (smilesDynWidthSync) {
                    Spanned spanned ;
                    // Walks the list from its last element to its first.
                    int i = params[0].size() - 1;
                    while (i >= 0) {
                        // Stops as soon as the task seen in asyncTask is cancelled or cleared,
                        // leaving the rest unparsed.
                        if ((asyncTask == null)|| asyncTask.isCancelled()) {
                            break;
                        }

                        // Each skip path decrements i before continuing; without that the loop
                        // would repeat the same element.
                        ZangiMessage msg = params[0].get(i);
                        if (msg == null) {
                            i--;
                            continue;
                        }
                        String message = "" ;
                        boolean isMessage = false;

                        switch (msg.getMsgTypeOrdinal()) {
                            case 0:
                                message = msg.getMsg();
                                isMessage = true;
                                break;
                            case 1:
                            case 2:
                                message = msg.getFileDescription();
                                break;
                            default:
                                break;
                        }
                        if (message == null || message.isEmpty()) {
                            i--;
                            continue;
                        }

                        if (smiliesMap.containsKey(msg.getMsgId())) {
                            i--;
                            continue;
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        DateUtils.replaceSmiles(message, stringBuilder);
                        spanned = Html.fromHtml(stringBuilder.toString(), new HtmlImageGetter(res, false), null);
                        AnimationUtils.fixSmileSpans(stringBuilder, spanned);

                        smiliesMap.put(msg.getMsgId(), spanned);
                        if (isMessage) {
                            calculatewidth(msg.getMsgId(), msg.getTime(), spanned);
                        }
                        i--;
                    }
                    return null;
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new List[]{messages});
    }

    public Map<String, Float> getDynamicWidthMap() {
        return dynamicWidthMap;
    }

    public void calculatewidth(String msgId, long time, Spanned str) {
        // The first measurement for an id is kept; later calls for it do nothing.
        if (!dynamicWidthMap.containsKey(msgId)) {
            String date = com.zalrebex.zangi.core.d.DateUtils.formatTime(time, mContext);
            Spannable spanDate = new SpannableString(date);
            // Worked example: text 300px, date 60px and additional_dimensions 168 give 528, under
            // a 777 maxBubbleWidth, so setOrientation picks a horizontal bubble.
            float width = getTextWidth(str, spanDate, msg_text_size, date_text_size, additional_dimensions, mContext);
            dynamicWidthMap.put(msgId, width);
        }
    }


    private float getTextWidth(Spanned text, Spanned date, float textSize, float dateSize, int extraWidth, Context context) {
        // Sums the two measured texts and the fixed extra width; the text widths come from
        // AnimationUtils.measureText at the given sizes.
        return AnimationUtils.measureText(text, textSize, context) + AnimationUtils.measureText(date, dateSize, context) + extraWidth;
    }

    private CharSequence getTextIfThereSmile(String msgid, String message) {
        CharSequence cs = message;
            // With no cached entry the text is parsed now but not stored; when replaceSmiles
            // reports no change the plain string is returned.
            if (!smiliesMap.containsKey(msgid)) {
                StringBuilder stribuild = new StringBuilder();
                if (DateUtils.replaceSmiles(message, stribuild)) {
                    cs = Html.fromHtml(stribuild.toString(), new HtmlImageGetter(res, false), null);
                    AnimationUtils.fixSmileSpans(stribuild, (Spanned) cs);
                    // Falls back to an empty text when fromHtml gave null.
                    if (cs == null) {
                        cs = StringUtils.emptyString();
                    }
                }

            } else {
                cs = smiliesMap.get(msgid);
            }

        return cs;
    }

    private void setOrientation(ZangiMessage vi, LinearLayout lLayout) {

            // Text that AnimationUtils.requiresVerticalLayout reports always stacks vertically,
            // whatever its width.
            if (AnimationUtils.requiresVerticalLayout(vi.getMsg())) {
                lLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                float messageWidth = 0;
                // Uses the cached width when present; otherwise it measures now from the cached
                // smiley text or the raw text, without storing the result.
                if (dynamicWidthMap.containsKey(vi.getMsgId())) {
                    messageWidth = dynamicWidthMap.get(vi.getMsgId());
                } else {
                    String date = com.zalrebex.zangi.core.d.DateUtils.formatTime(vi.getTime(), mContext);

                    Spannable spanDate = new SpannableString(date);

                    Spanned spanMessage;
                    if (smiliesMap.containsKey(vi.getMsgId())) {
                        spanMessage = smiliesMap.get(vi.getMsgId());
                    } else {
                        spanMessage = new SpannableString(vi.getMsg());
                    }

                    messageWidth = getTextWidth(spanMessage, spanDate, msg_text_size, date_text_size, additional_dimensions, mContext);
                }
                // Widths under maxBubbleWidth keep the date beside the text; at or above it the
                // date goes below.
                if (messageWidth < maxBubbleWidth) {
                    lLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    lLayout.setOrientation(LinearLayout.VERTICAL);
                }
            }
    }


    private void fileInfoJsonParseThread(final List<ZangiMessage> messageList) {
        Runnable parseFileInfo = new Runnable() {

            @Override
            public void run() {
                // Locks on the list it walks so a concurrent holder of the same lock cannot change
                // it mid-loop.
                synchronized (messageList) {
                    for (ZangiMessage r : messageList) {
                        // For type ordinal 6 the return value of getZangiFileInfo is discarded;
                        // the call is made only for what it does to the message.
                        if (r.getMsgType().ordinal() == 6) {
                            r.getZangiFileInfo();
                        }
                    }
                }
            }
        };

        ZangiApplication.getMainExecutorService().submit(parseFileInfo);
    }

    private void loadLinkInfo(ZangiMessage vi, TextView messageTextView, TextView linkDescription, ImageView linkImage, LinearLayout lLayout, final BaseHolder vh, final int position) {
        System.currentTimeMillis();

        // Reads the URLSpans that Linkify attached to this TextView, so it has to run after
        // addLinks; the cast needs text set with a spannable buffer, as the fill methods do.
        Spannable spannable =(Spannable) messageTextView.getText();
        final URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // No link, or a first link that is a phone number, hides both preview views and restores
        // the normal maximum width.
        if ((urls.length == 0) || (urls[0].getURL().startsWith("tel:"))) {
            linkImage.setVisibility(View.GONE);
            linkDescription.setVisibility(View.GONE);
            messageTextView.setMaxWidth(maxBubbleWidth);
        } else {

            // The same tap handler serves the preview image and description: in selection mode it
            // toggles the row, otherwise it opens the first URL in a new task.
            final View.OnClickListener openUrlInBrowserOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "ON_CLICK onClick linkDescription");
                    if (isInSelectedMode()) {
                        selectedItemsOnClick(position, vh.rootView);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0].getURL()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            };

            final View.OnLongClickListener selectModeOnLongClickListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, vh.rootView);
                }

            };

            linkDescription.setOnClickListener(openUrlInBrowserOnClickListener);
            linkDescription.setOnLongClickListener(selectModeOnLongClickListener);

            linkImage.setOnClickListener(openUrlInBrowserOnClickListener);
            linkImage.setOnLongClickListener(selectModeOnLongClickListener);

            // Previews force a vertical bubble whatever setOrientation chose.
            lLayout.setOrientation(LinearLayout.VERTICAL);

            // Preview files are named by message id, so a message has at most one cached preview.
            String linkImName = FilePaths.LINK_PREVIEW_DIR + vi.getMsgId() + ".jpg";
            File temp = new File(linkImName);

            if (temp.exists()) {
                linkImage.setVisibility(View.VISIBLE);
                linkImageLoader.displayImage(linkImName, linkImage, 0);
                linkDescription.setVisibility(View.VISIBLE);
                // With a preview the text width is capped at 200dp, and the description comes from
                // the message's extra field.
                messageTextView.setMaxWidth(DimenUtils.dpToPx(200));

                linkDescription.setText(vi.getExtra());
                return;
            } else {
                String linkUrl = urls[0].getURL();
                // A link ending in .jpg or .png is downloaded as the preview itself; other links
                // are fetched as pages by LinkPreviewTask.
                if (linkUrl.toLowerCase().endsWith(".jpg") || linkUrl.toLowerCase().endsWith(".png")) {
                    loadImage(linkUrl, linkImage, vi);
                } else {
                    new LinkPreviewTask(linkImage, vi, messageTextView, linkDescription).execute(new String[]{urls[0].getURL()});
                }
            }
        }
    }

    void loadImage(final String url, final ImageView linkImage, final ZangiMessage vi) {
        // Runs on the main executor; onPostExecute hands the bitmap to onBitmapLoaded on the main
        // thread.
        AsyncTask loadImage = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return downloadBitmap((Bitmap[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onBitmapLoaded((Bitmap) result);

            }

            protected Bitmap downloadBitmap(Bitmap... params) {
                Bitmap bitmap = null;
                if (url != null) {
                    HttpURLConnection connection = null;
                    try {
                        // Replaces the substring maxresdefault.jpg with default.jpg in the URL
                        // before connecting; other URLs pass unchanged.
                        String imageUrl = url.replace("maxresdefault.jpg", "default.jpg");
                        URL u = new URL(imageUrl);
                        connection = (HttpURLConnection) u.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                        if (bitmap != null) {
                            File dirs = new File(FilePaths.LINK_PREVIEW_DIR);
                            if (!dirs.exists()) {
                                dirs.mkdirs();
                            }
                            // Written as msgId.jpg in LINK_PREVIEW_DIR, the exact path
                            // loadLinkInfo looks for on the next bind.
                            File file = new File(dirs, vi.getMsgId() + ".jpg");
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // Stored as JPEG at quality 85.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }

                    } catch (IOException e) {
                        // A failed download only prints the trace; the null bitmap leads to the
                        // none marker below.
                        e.printStackTrace();
                    } finally {
                        // Closes the connection's stream and socket, whether or not the image came.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                }
                return bitmap;
            }

            protected void onBitmapLoaded(Bitmap result) {
                super.onPostExecute(result);
                // On success a redraw makes loadLinkInfo find the saved file; on failure extra
                // becomes none and is persisted, so checkString stops further attempts for this
                // message.
                if (result != null) {
                    notifyDataSetChanged();
                } else {
                    vi.setExtra("none");
                    RunoEngine.getInstance().getConversationManager().updateMessage(vi);
                }
            }

        };
        loadImage.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Bitmap[0]);
    }

    private boolean checkString(String extra) {
        // Examples: null gives true, "none" gives false, any title gives true.
        return extra == null || !extra.equals("none");

    }

    private void avatarClickFunctional(Long tempNumber) {
        if (tempNumber != null) {
            // Opens the single contact screen with the contact's external id; a null id does
            // nothing.
            mScreenService.showFragmentWithIntent(SingleScreenFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.runo.selectedcontactextid", tempNumber), mActivity, true);
        }
    }

    private void setVideoDurationText(ZangiMessage vi, TextView durationText) {
        if (vi.getFileDuration() != 0) {
            // Worked example: 125000 ms gives 125 % 60 = 5 seconds and 2 minutes, shown as 02:05.
            // Minutes wrap at 60, so 3725000 ms also shows 02:05.
            int seconds = vi.getFileDuration() / 1000 % 60;
            int minutes = vi.getFileDuration() / 60000 % 60;
            String secondsText = String.format(Locale.getDefault(), "%02d", seconds);
            durationText.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + secondsText);
        } else {
            // duration not stored yet: read it from the file and persist it
            MediaPlayer player = MediaPlayer.create(mContext, Uri.parse(vi.getFilePath()));
            int duration;
            if (player != null) {
                // MediaPlayer.create returns null when the file cannot be opened, which is treated
                // as duration 0 and leaves the text unchanged.
                duration = player.getDuration();
                player.release();
            } else {
                duration = 0;
            }
            if (duration != 0) {
                int seconds = duration / 1000 % 60;
                int minutes = duration / 60000 % 60;
                String secondsText = String.format(Locale.getDefault(), "%02d", seconds);
                durationText.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + secondsText);
                // A found duration is saved on the message so later binds skip opening the file.
                vi.setFileDuration(duration);
                RunoEngine.getInstance().getConversationManager().updateMessage(vi);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Example: strict type 27 gives 127, which shares the image incoming case with 102.
        int id = getItemViewType(position) + 100; // magic number for switch
        final ZangiMessage item = getItem(position);
        
        // When the row of the first unread message is bound, the unread info view is hidden and
        // the unread list is emptied. This happens only if that view is showing and the list
        // no longer waits to show its start position.
        if (unreadMessage != null && item.getMsgId().equals(unreadMessage.getMsgId())) {
            if (mInfoMessageViewGroup.getVisibility() == View.VISIBLE
                    && listFragment.isStartPositionPending() == false) {
                mInfoMessageViewGroup.setVisibility(View.GONE);
                unreaditems.clear();
            }
        }

        View view = null;
        boolean isClicable = true;

        // Unmatched ids fall to the default branch, which draws the message as plain text on its
        // side.
        switch (id) {
        case 100:
            view = getViewTextIncoming(position, convertView, item);
            break;
        case 101:
            view = getViewTextOutgoing(position, convertView, item);
            break;
        case 102:
        case 127:
            view = getViewImageIncoming(position, convertView, item);
            break;
        case 103:
        case 128:
            view = getViewImageOutgoing(position, convertView, item);
            break;
        case 104:
        case 129:
            view = getViewVideoIncoming(position, convertView, item);
            break;
        case 105:
        case 130:
            view = getViewVideoOutgoing(position, convertView, item);
            break;
        case 106:
            view = getViewLocationIncoming(position, convertView, item);
            break;
        case 107:
            view = getViewLocationOutgoing(position, convertView, item);
            break;
        case 108:
            view = getViewVoiceIncoming(position, convertView, item);
            break;
        case 109:
            view = getViewVoiceOutgoing(position, convertView, item);
            break;
        case 110:
            view = getViewStickerIncoming(position, convertView, item);
            break;
        case 111:
            view = getViewStickerOutgoing(position, convertView, item);
            break;
        case 112:
            view = getViewFileIncoming(position, convertView, item);
            break;
        case 113:
            view = getViewFileOutgoing(position, convertView, item);
            break;
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
            view = getViewGroupInfo(position, convertView, item);
            // Info, separator, invite and deleted rows get no root click or long-click listeners,
            // so they cannot be selected.
            isClicable = false;
            break;
        case 126:
            view = getViewUnreadInfo(position, convertView, item);
            isClicable = false;
            break;
        case 131:
            view = getViewSystemInvite(position, convertView, item);
            isClicable = false;
            break;
        case 132:
        case 133:
            view = getViewDeletedMessageInfo(position, convertView, item);
            isClicable = false;
            break;
        default:
            if (item.isIncoming()) {
                view = getViewTextIncoming(position, convertView, item);
            } else {
                view = getViewTextOutgoing(position, convertView, item);
            }
        }

        if (isClicable) {
            // Root taps toggle selection and also hide the screen's bottom panels.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedItemsOnClick(position, v);
                    mScreenChat.hideBottomPanels();
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, v);
                }
            });
        }
        
        // Sets the background on every bind, so a recycled row does not keep another message's
        // highlight.
        if ((mMenu4Chat != null) && (mMenu4Chat.getSelectedMessages().contains(item))) {
            view.setBackgroundColor(
                    black_20_percent_opacity);
        } else {
            view.setBackgroundColor(0);
        }
        
        return view;
    }

    private View getViewSystemInvite(int position, View convertView, ZangiMessage item) {
        ContactHolder holder = null;

        if (convertView == null) {
            holder = new ContactHolder();
            convertView = buildViewSystemInvite(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }
        // rootView is refreshed on each bind because listeners and setAlpha use it.
        holder.rootView = convertView;
        fillViewSystemInvite(item, holder, position);
        updateViewSystemInvite(item, holder, position);

        return convertView;
    }

    private View buildViewSystemInvite(ZangiMessage item, ContactHolder holder, int position) {
        LayoutInflater vi = this.mInflater;
        View view;

        if (this.isLeftHanded) {
            // The left-handed layout mirrors the standard one with the same view ids.
            view = vi.inflate(R.layout.message_row_system_left, null);
        } else {
            view = vi.inflate(R.layout.message_row_system, null);
        }

        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.container = (LinearLayout) view.findViewById(R.id.incoming_message_layout);
        holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.contactName = (TextView) view.findViewById(R.id.contact_name);
        holder.messageText = (TextView) view.findViewById(R.id.incoming_message);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.linkImage = (ImageView) view.findViewById(R.id.link_thumb);
        holder.linkDescription = (TextView) view.findViewById(R.id.link_description);
        holder.bubble = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        // Bubble and text are made visible once at build time; nothing in this row type hides them
        // later.
        holder.bubble.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        holder.contentView = view.findViewById(R.id.btn_invite_friends);

        return view;
    }

    private void fillViewSystemInvite(final ZangiMessage item, ContactHolder holder, int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime(), mContext));
        setGroupChatContactName(holder.contactName, holder.dateText, item);

        // The first message of a run gets the avatar, the tailed bubble and a 5dp top margin; the
        // rest get a plain bubble and no margin.
        if (item.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(item.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            this.setBubbleMargin(holder.bubble, DimenUtils.dpToPx(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble);
            }
            this.setBubbleMargin(holder.bubble, 0);
        }

        // Uses the cached spans when present; otherwise HTML is produced only when convertToHtml
        // reports markup, and plain text is shown as is.
        if (smiliesMap.containsKey(item.getMsgId())) {
            Spanned spanned = smiliesMap.get(item.getMsgId());
            DimenUtils.setTextWithHighlight(holder.messageText, spanned, getSearchKey(), TextView.BufferType.SPANNABLE);
        } else {
            String message = item.getMsg();
            StringBuilder resultMessage = new StringBuilder();
            boolean checkHtml = DateUtils.convertToHtml(message, resultMessage);

            if (checkHtml) {
                Spanned span = Html.fromHtml(resultMessage.toString(), new HtmlImageGetter(res, false), null);
                CharSequence msg = span;
                AnimationUtils.applySpans(resultMessage, span);
                if (msg == null) {
                    msg = StringUtils.emptyText();
                }
                DimenUtils.setTextWithHighlight(holder.messageText, msg, getSearchKey(), TextView.BufferType.SPANNABLE);
            } else {
                DimenUtils.setTextWithHighlight(holder.messageText, message, getSearchKey(), TextView.BufferType.SPANNABLE);
            }
        }

        // Web links then phone numbers become spans; the movement method sends taps to
        // mLinkMovementMethodClickListener with this row's position.
        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, phonePattern, "tel:");
        holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
        holder.messageText.setLinksClickable(true);

        // Preview is tried only while extra is not none and previews are enabled; with none the
        // preview views are hidden.
        if (checkString(item.getExtra())) {
            if (RunoEngine.getInstance().getConfigurationService().isLinkPreviewEnabled()) {
                loadLinkInfo(item, holder.messageText, holder.linkDescription, holder.linkImage, holder.container, holder, position);
            }
        } else {
            holder.linkImage.setVisibility(View.GONE);
            holder.linkDescription.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }

        SystemMessageInfo systemInfo = item.getSystemMessageInfo();
        if (systemInfo != null) {
            // the invite button is only offered until the given number of days has passed
            long messageExpiredTime = TimeUnit.DAYS.toMillis(systemInfo.getDay()) + item.getTime();
            // Worked example: getDay 3 adds 259,200,000 ms to the message time, and the button
            // hides once the clock passes that point.
            boolean isExpired = System.currentTimeMillis() > messageExpiredTime;
            View.OnClickListener listener;
            int visibility;

            if (isExpired) {
                listener = null;
                visibility = View.GONE;
            } else {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // The invite screen receives the invitation count, the gift code and the
                        // contact option for invite-for-gift.
                        intent.putExtra(AppConfig.minInvitationCount, systemInfo.getCount());
                        intent.putExtra(AppConfig.invitationGiftCode, systemInfo.getCode());
                        intent.putExtra(AppConfig.loadOnlyNotZangiContacts,
                                ContactOption.INVITE_FRIENDS_FOR_GET_GIFT);

                        ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragmentWithIntent(InviteContactsFragment.class,
                                intent, null, false);
                    }
                };

                visibility = View.VISIBLE;
            }

            // When the message has no system info, the button keeps whatever visibility and
            // listener the row had.
            holder.contentView.setVisibility(visibility);
            holder.contentView.setOnClickListener(listener);
        }
    }

    private void updateViewSystemInvite(final ZangiMessage item, ContactHolder holder, int position) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                // Outside selection mode a tap opens the text menu; in selection mode this
                // listener does nothing.
                if (!isInSelectedMode()) {
                    menuDialogForTextMessage(item.getMsg(), mContext, item);
                }
                
            }
        });
        
        if (item.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(item));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
    }

    private boolean isInSelectedMode() {
        // Selection mode means the menu exists and at least one message is selected.
        return mMenu4Chat != null && mMenu4Chat.getSelectedMessages() != null && !mMenu4Chat.getSelectedMessages().isEmpty();
    }

    private boolean selectedItemsOnLongClick(int position, View view) {
        // A long press starts selection only when nothing is selected; afterwards it returns
        // false, so the press is not consumed.
        if ((mMenu4Chat != null) && (mMenu4Chat.getSelectedMessages().size() == 0)) {
            ZangiMessage msgSelected = getItem(position);
            mMenu4Chat.addMessage(msgSelected);
            view.setBackgroundColor(
                    black_20_percent_opacity);
            return true;
        }
        return false;
    }

    private void selectedItemsOnClick(int position, View view) {

        if (mMenu4Chat != null) {
            List<ZangiMessage> msgsSelected = mMenu4Chat.getSelectedMessages();
            // With a non-empty selection a tap toggles the message in or out; the menu's own add
            // and remove update the count and hide the menu at zero.
            if (msgsSelected.size() > 0) {
                ZangiMessage msgSelected = getItem(position);
                if (msgsSelected.contains(msgSelected)) {
                    mMenu4Chat.removeMessage(msgSelected);
                    view.setBackgroundColor(0);
                } else {
                    mMenu4Chat.addMessage(msgSelected);
                    view.setBackgroundColor(
                            black_20_percent_opacity);
                }
            } else {
                // Outside selection a tap only clears the highlight.
                view.setBackgroundColor(0);
            }
        }
    }

    private View getViewGroupInfo(int position, View convertView, ZangiMessage item) {
        GroupHeaderHolder holder = null;

        if (convertView == null) {
            holder = new GroupHeaderHolder();
            convertView = buildGroupInfoView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (GroupHeaderHolder) convertView.getTag();
        }

        // The date header text and visibility follow the flag set by setDateVisibility.
        if (item.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.dateText.setText(getConversationGroup(item));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // MessageContentRenderer decides the info text from the message.
        MessageContentRenderer.render(mContext, holder.subtitleText, item);

        return convertView;
    }

    private View getViewDeletedMessageInfo(int position, View convertView, ZangiMessage item) {
        GroupHeaderHolder holder = null;

        if (convertView == null) {
            holder = new GroupHeaderHolder();
            convertView = buildGroupInfoView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (GroupHeaderHolder) convertView.getTag();
        }

        // Deleted-message rows never show a date header.
        holder.groupLayout.setVisibility(View.GONE);
        holder.subtitleText.setVisibility(View.VISIBLE);

        MessageContentRenderer.render(mContext, holder.subtitleText, item);

        return convertView;
    }

    private View getViewFileOutgoing(int position, View convertView, ZangiMessage item) {
        FileOutgoingHolder holder = null;

        if (convertView == null) {
            holder = new FileOutgoingHolder();
            convertView = buildFileOutgoingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (FileOutgoingHolder) convertView.getTag();
        }

        // The holder's message id is set before fill, because the transfer callbacks compare it to
        // ignore rows recycled for another message.
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillFileOutgoingView(item, holder, position);
        updateFileOutgoingView(item, holder, position);

        return convertView;
    }

    private View getViewFileIncoming(int position, View convertView, final ZangiMessage item) {
        AudioIncomingHolder holder = null;
        if (convertView == null) {
            holder = new AudioIncomingHolder();
            convertView = buildFileIncomingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (AudioIncomingHolder) convertView.getTag();
        }
        // File rows use AudioIncomingHolder, whose seek bar and play button are shown only for
        // audio files.
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillFileIncomingView(item, holder, position);
        updateFileIncomingView(item, holder, position);

        return convertView;
    }

    private View getViewTextIncoming(final int position, View convertView, final ZangiMessage item) {
        TextIncomingHolder holder = null;
        if (convertView == null) {
            holder = new TextIncomingHolder();
            convertView = buildTextIncomingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (TextIncomingHolder) convertView.getTag();
        }
        holder.rootView = convertView;
        fillTextIncomingView(item, holder, position);
        updateTextIncomingView(item, holder, position);
        return convertView;
    }

    private View getViewUnreadInfo(int position, View convertView,
            ZangiMessage item) {

        EmptyHolder holder;
        if (convertView == null) {
            holder = new EmptyHolder();
            convertView = buildUnreadInfoView(holder, position);
            convertView.setTag(holder);
        } else {
            holder = (EmptyHolder) convertView.getTag();
        }

        // The separator row never shows a date header.
        holder.groupLayout.setVisibility(View.GONE);

        return convertView;
    }

    private View getViewVoiceIncoming(int position, View convertView,
            ZangiMessage item) {

        VoiceIncomingHolder holder;
        if (convertView == null) {
            holder = new VoiceIncomingHolder();
            convertView = buildVoiceIncomingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VoiceIncomingHolder) convertView.getTag();
        }
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillVoiceIncomingView(item, holder, position);
        updateVoiceIncomingView(item, holder, position);

        return convertView;
    }

    private View getViewTextOutgoing(final int position, View convertView,
            final ZangiMessage item) {

        TextOutgoingHolder holder;
        if (convertView == null) {
            holder = new TextOutgoingHolder();
            convertView = buildTextOutgoingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (TextOutgoingHolder) convertView.getTag();
        }
        holder.rootView = convertView;
        fillTextOutgoingView(item, holder, position);
        updateTextOutgoingView(item, holder, position);
        return convertView;
    }

    private View getViewVoiceOutgoing(int position, View convertView,
            ZangiMessage item) {

        VoiceOutgoingHolder holder;
        if (convertView == null) {
            holder = new VoiceOutgoingHolder();
            convertView = buildVoiceOutgoingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VoiceOutgoingHolder) convertView.getTag();
        }
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillVoiceOutgoingView(item, holder, position);
        updateVoiceOutgoingView(item, holder, position);

        return convertView;
    }

    private View getViewLocationIncoming(final int position,
            View convertView, final ZangiMessage item) {

        LocationIncomingHolder holder;
        if (convertView == null) {
            holder = new LocationIncomingHolder();
            convertView = buildLocationIncomingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (LocationIncomingHolder) convertView.getTag();
        }
        holder.rootView = convertView;
        fillLocationIncomingView(item, holder, position);
        updateLocationIncomingView(item, holder, position);

        return convertView;
    }

    private View getViewLocationOutgoing(int position, View convertView,
            ZangiMessage item) {

        SystemMessageHolder holder;
        if (convertView == null) {
            holder = new SystemMessageHolder();
            convertView = buildLocationOutgoingView(item, holder,
                    position);
            convertView.setTag(holder);
        } else {
            holder = (SystemMessageHolder) convertView.getTag();
        }
        holder.rootView = convertView;
        fillLocationOutgoingView(item, holder, position);
        updateLocationOutgoingView(item, holder, position);

        return convertView;
    }

    private View getViewImageIncoming(final int position, View convertView,
            final ZangiMessage item) {

        ImageIncomingHolder holder;
        if (convertView == null) {
            holder = new ImageIncomingHolder();
            convertView = buildImageIncomingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ImageIncomingHolder) convertView.getTag();
        }
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillImageIncomingView(item, holder, position);
        updateImageIncomingView(item, holder, position);

        return convertView;
    }

    private View getViewImageOutgoing(final int position, View convertView,
            final ZangiMessage item) {

        ImageOutgoingHolder holder;
        if (convertView == null) {
            holder = new ImageOutgoingHolder();
            convertView = buildImageOutgoingView(item, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ImageOutgoingHolder) convertView.getTag();
        }
        holder.setMessageId(item.getMsgId());
        holder.rootView = convertView;
        fillImageOutgoingView(item, holder, position);
        updateImageOutgoingView(item, holder, position);

        return convertView;
    }

    private View getViewVideoIncoming(final int position,
                                      View convertView,
                                      final ZangiMessage message) {

        final VideoIncomingHolder holder;

        if (convertView == null) {
            holder = new VideoIncomingHolder();

            convertView = buildVideoIncomingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VideoIncomingHolder) convertView.getTag();
        }

        // Message id is stored first so createAwsCallback can tell whether this row still shows
        // the message.
        holder.setMessageId(message.getMsgId());
        holder.rootView = convertView;

        fillVideoIncomingView(message, holder, position);

        updateVideoIncomingView(message, holder, position);

        return convertView;
    }

    private View getViewVideoOutgoing(final int position,
                                      View convertView,
                                      final ZangiMessage message) {
        final VideoOutgoingHolder holder;

        if (convertView == null) {
            holder = new VideoOutgoingHolder();

            convertView = buildVideoOutgoingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (VideoOutgoingHolder) convertView.getTag();
        }

        holder.setMessageId(message.getMsgId());
        holder.rootView = convertView;

        fillVideoOutgoingView(message, holder, position);

        updateVideoOutgoingView(message, holder, position);

        return convertView;
    }

    private View getViewStickerIncoming(final int position,
                                        View convertView,
                                        final ZangiMessage message) {
        final StickerIncomingHolder holder;

        if (convertView == null) {
            holder = new StickerIncomingHolder();

            convertView = buildStickerIncomingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (StickerIncomingHolder) convertView.getTag();
        }

        holder.rootView = convertView;

        fillStickerIncomingView(message, holder, position);

        updateStickerIncomingView(message, holder, position);

        return convertView;
    }

    private View getViewStickerOutgoing(final int position,
                                        View convertView,
                                        final ZangiMessage message) {
        final StickerOutgoingHolder holder;

        if (convertView == null) {
            holder = new StickerOutgoingHolder();

            convertView = buildStickerOutgoingView(message, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (StickerOutgoingHolder) convertView.getTag();
        }

        holder.rootView = convertView;

        fillStickerOutgoingView(message, holder, position);

        updateStickerOutgoingView(message, holder, position);

        return convertView;
    }

    private View buildGroupInfoView(ZangiMessage message, GroupHeaderHolder holder, int position) {
        // Info and deleted rows share this layout and holder.
        View convertView = mInflater.inflate(R.layout.message_row_group_info, null);

        holder.dateText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.subtitleText = (TextView) convertView.findViewById(R.id.group_info_text);

        return convertView;
    }

    private View buildUnreadInfoView(EmptyHolder holder, int position) {
        View convertView = mInflater.inflate(R.layout.message_row_unread_info, null);

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);

        // Tapping the separator removes it and redraws the list.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUnreadInfoMessage();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private View buildFileIncomingView(final ZangiMessage message, final AudioIncomingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_file_incoming_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_file_incoming, null);
        }

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.cloudLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);

        holder.fileStatusImage = (ImageView) convertView.findViewById(R.id.outgoing_file_status_image);
        holder.audioPlayButton = (ImageView) convertView.findViewById(R.id.play_button);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        holder.fileTypeText = (TextView) convertView.findViewById(R.id.file_extension);

        holder.fileNameText = (TextView) convertView.findViewById(R.id.doc_file_name);
        holder.fileSizeText = (TextView) convertView.findViewById(R.id.audio_file_name);

        AnimationUtils.setMarquee(holder.fileNameText);
        AnimationUtils.setMarquee(holder.fileSizeText);

        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);

        // File bubbles are fixed at maxBubbleWidth whatever their content.
        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        holder.reloadButton = (ImageView) convertView.findViewById(R.id.reload_button_incoming);

        // The avatar starts hidden; fill shows it for the first message of a run.
        holder.avatar.setVisibility(View.GONE);
        return convertView;
    }

    private void fillFileIncomingView(final ZangiMessage message, final AudioIncomingHolder holder, final int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));

        setGroupChatContactName(holder.nameText, holder.dateText, message);

        // Avatar, tailed bubble and 5dp margin mark the first message of a run; later ones get the
        // plain bubble and no margin.
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);

            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout, DimenUtils.dpToPx(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {

            // In date search, searchKey holds a time in milliseconds as a decimal string; a null
            // or non-numeric key makes parseLong throw NumberFormatException. Rows of other days
            // are set to alpha 0.4, those on the same day to 1.0.
            boolean otherDay = DateUtils.isDifferentDay(Long.parseLong(searchKey),
                    message.getTime());

            if (otherDay) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        // A callback is attached only when the message has a positive transfer id and status -3;
        // any other state drops the old callback and hides the bar.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {

            holder.setTransferCallback(new TransferCallback() {

                @Override
                public void onTransferCreated(int transferId) {
                }

                @Override
                public void onTransferProgress(int transferId, long proggres) {
                    // Each callback checks the holder's current message id, so progress for a
                    // message whose row was reused elsewhere changes nothing.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.fileProgressBar.getVisibility() != View.VISIBLE) {
                            holder.fileProgressBar.setVisibility(View.VISIBLE);
                        }

                        if (holder.reloadButton.getVisibility() != View.GONE) {
                            holder.reloadButton.setVisibility(View.GONE);
                        }

                        // Play and open stay disabled at half alpha while the transfer runs, and
                        // are enabled again on completion.
                        setVoiceButtonState(holder.audioPlayButton, false);
                        setVoiceButtonState(holder.fileStatusImage, false);

                        FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        AnimationUtils.setFileIcon(holder.fileStatusImage, fileType);
                    }

                }

                @Override
                public void onTransferComplete(int transferId, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {

                        FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());

                        AnimationUtils.setFileIcon(holder.fileStatusImage, fileType);
                        setVoiceButtonState(holder.audioPlayButton, true);
                        setVoiceButtonState(holder.fileStatusImage, true);
                        holder.fileProgressBar.setVisibility(View.GONE);
                        holder.reloadButton.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onTransferFailed(int transferId) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // On failure the status image shows the resend drawable, and the reload
                        // button appears for downloadFileMessage.
                        holder.fileStatusImage.setBackgroundResource(R.drawable.vois_msg_resend);
                        holder.fileProgressBar.setVisibility(View.GONE);
                        setVoiceButtonState(holder.audioPlayButton, false);
                        setVoiceButtonState(holder.fileStatusImage, false);
                        holder.reloadButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLowMemory(int transferId) {
                }

                @Override
                public void onTransferAborted() {
                }

                @Override
                public void onTransferError(int transferId, Object result) {
                }
            });

            // The messaging service is given the holder's callback, which is replaced on each
            // bind.
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.fileProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateFileIncomingView(final ZangiMessage message, final AudioIncomingHolder holder, final int position) {
        // The file extension type from the file info chooses the audio layout or the named file
        // layout.
        final FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());

        switch (fileType) {
            case AUDIO:
                // Audio rows bind their seek bar to the record service by message id so playback
                // progress reaches the visible bar.
                getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.audioPlayButton.setVisibility(View.VISIBLE);
                holder.fileNameText.setVisibility(View.GONE);
                break;
            default:
                holder.seekBar.setVisibility(View.GONE);
                holder.audioPlayButton.setVisibility(View.GONE);
                holder.fileNameText.setVisibility(View.VISIBLE);
        }

        holder.fileSizeText.setText(FileTypeUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false));
        holder.fileTypeText.setText(AnimationUtils.getFileTypeLabel(fileType, message.getZangiFileInfo().getFileType()));

        // Long presses on the bubble and status image start selection for this row.
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        };

        holder.bubbleLayout.setOnLongClickListener(listener);
        holder.fileStatusImage.setOnLongClickListener(listener);

        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    downloadFileMessage(message, holder.fileStatusImage, fileType);
                }
            }
        });

        holder.fileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Opened from FILES_DIR plus name, dot and type; a file named report of type
                    // pdf opens FILES_DIR + "report.pdf".
                    String filePath = FilePaths.FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    FileTypeUtils.openFile(filePath, mActivity);
                }
            }
        });

        holder.fileNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    String filePath = FilePaths.FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    FileTypeUtils.openFile(filePath, mActivity);
                }
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                }
            }
        });

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging the bar shows the play icon; releasing seeks the service to the bar
                // position.
                holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });

        holder.audioPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    try {
                        String path = FilePaths.FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                        // The icon is flipped from the current playing state before play is
                        // called, so the first tap shows pause.
                        if (getRecordService().isPlaying()) {
                            holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
                        } else {
                            holder.audioPlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                        }
                        getRecordService().play(path, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        // Nothing plays: the icon goes back to play.
                        holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        });

        buildAvatarClickListener(holder.avatar, message);

        // Status -5 or below shows reload and disables the buttons; other statuses enable opening
        // and show pause only for the message now in play.
        if (message.getMsgStatus() <= -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
            setVoiceButtonState(holder.audioPlayButton, false);
            setVoiceButtonState(holder.fileStatusImage, false);
        } else {
            setVoiceButtonState(holder.fileStatusImage, true);
            holder.reloadButton.setVisibility(View.GONE);

            if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(PlaybackState.IN_PLAY)) {
                holder.audioPlayButton.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
            }
        }

        AnimationUtils.setFileIcon(holder.fileStatusImage, fileType);

        // The file name text is highlighted against the search key.
        DimenUtils.highlightText(holder.fileNameText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);
    }

    private View buildFileOutgoingView(ZangiMessage message, FileOutgoingHolder holder, int position) {

        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_file_outgoing_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_file_outgoing, null);
        }
        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);

        holder.fileStatusImage = (ImageView) convertView.findViewById(R.id.outgoing_file_status_image);
        holder.audioPlayButton = (ImageView) convertView.findViewById(R.id.play_button);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        // The outgoing layout uses different ids than the incoming one: here fileSizeText reads
        // file_extension and fileTypeText reads audio_file_name.
        holder.fileSizeText = (TextView) convertView.findViewById(R.id.file_extension);

        holder.fileNameText = (TextView) convertView.findViewById(R.id.doc_file_name);
        holder.fileTypeText = (TextView) convertView.findViewById(R.id.audio_file_name);

        AnimationUtils.setMarquee(holder.fileNameText);
        AnimationUtils.setMarquee(holder.fileTypeText);

        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);

        holder.reloadButton = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);

        // Outgoing file bubbles are fixed at maxBubbleWidth.
        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        return convertView;
    }

    private void fillFileOutgoingView(final ZangiMessage message, final FileOutgoingHolder holder,final int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        
        DimenUtils.highlightText(holder.fileNameText, message.getMsg(), getSearchKey(), BufferType.SPANNABLE);

        // Outgoing runs use the green family of bubbles; the tailed one goes on the first message.
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.bubbleLayout,DimenUtils.dpToPx(5));
        } else {
            if(isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.bubbleLayout,0);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // In date search the key holds milliseconds, and a key that is not a plain long makes
            // parseLong throw NumberFormatException here. Messages from other days are dimmed to
            // 0.4 alpha, and those of the same day are reset to full alpha.
            long filterTime = Long.parseLong(searchKey);
            
            Long msgTime = message.getTime();
            if (DateUtils.isDifferentDay(filterTime, msgTime)) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1f);
            }
        } else {
            holder.setAlpha(1f);
        }
        
        // Outgoing transfers attach a callback at status -2 with a positive transfer id.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            holder.setTransferCallback(new TransferCallback() {
                @Override
                public void onTransferCreated(int id) {
                }

                @Override
                public void onTransferProgress(int id, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.fileProgressBar.getVisibility() != View.VISIBLE) {
                            holder.fileProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (holder.reloadButton.getVisibility() != View.GONE) {
                            holder.reloadButton.setVisibility(View.GONE);
                        }
                        FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        AnimationUtils.setFileIcon(holder.fileStatusImage, type);
                    }
                }

                @Override
                public void onTransferComplete(int id, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.fileProgressBar.setVisibility(View.GONE);
                        holder.reloadButton.setVisibility(View.GONE);
                        FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        AnimationUtils.setFileIcon(holder.fileStatusImage, type);
                    }
                }

                @Override
                public void onLowMemory(int id) {
                    // Low memory during the transfer hides progress and shows the reload button.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.fileProgressBar.setVisibility(View.GONE);
                        holder.reloadButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onTransferAborted() {
                }

                @Override
                public void onTransferError(int id, Object state) {
                }

                @Override
                public void onTransferFailed(int id) {
                }
            });
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.fileProgressBar.setVisibility(View.GONE);
        }		
    }

    private void updateFileOutgoingView(final ZangiMessage message, final FileOutgoingHolder holder,final int position) {
        final FileExtensionType type = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        switch (type) {
        case AUDIO:
            getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
            holder.seekBar.setVisibility(View.VISIBLE);
            holder.audioPlayButton.setVisibility(View.VISIBLE);
            holder.fileNameText.setVisibility(View.GONE);
            break;
        default:
            holder.seekBar.setVisibility(View.GONE);
            holder.audioPlayButton.setVisibility(View.GONE);
            holder.fileNameText.setVisibility(View.VISIBLE);
        }
        
        // The size comes from the message here, not from its file info as in the incoming row.
        holder.fileSizeText.setText(FileTypeUtils.formatFileSize(message.getFileSize(), false));
        holder.fileTypeText.setText(AnimationUtils.getFileName(type, message.getZangiFileInfo().getFileType()));

        OnLongClickListener listener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        };
        holder.bubbleLayout.setOnLongClickListener(listener);
        holder.fileStatusImage.setOnLongClickListener(listener);

        holder.bubbleLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                }
            }
        });

        holder.reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Reload retries the upload through uploadFileMessage, which acts only for
                    // status -5 or below.
                    uploadFileMessage(message, holder.fileStatusImage, type);
                }
            }
        });

        holder.fileStatusImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    FileTypeUtils.openFile(message.getFilePath(), mActivity);
                }
            }
        });
        holder.fileNameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    FileTypeUtils.openFile(message.getFilePath(), mActivity);
                }
            }
        });

        holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        holder.audioPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    try {
                        if (getRecordService().isPlaying()) {
                            holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
                        } else {
                            holder.audioPlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                        }
                        getRecordService().play(message.getFilePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        // Nothing plays: the icon goes back to play.
                        holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        });
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime((message.getTime()).longValue(), mContext));

        // Worked example: status 0 sent 200 ms ago shows the empty icon and schedules a recheck;
        // status 0 sent 2 seconds ago shows the trying icon.
        if (message.getMsgStatus() < 1) {
            if (Math.abs(System.currentTimeMillis() - (message.getTime().longValue())) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                // Re-check shortly so a freshly sent message gets its status updated
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mContext == null) {
                            return;
                        }
                        // The recheck redraws only while the row at that position is visible and
                        // still under status 1.
                        if (isItemVisible(position) && items.get(position).getMsgStatus() < 1) {
                            updateFileOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            // Status 1 shows sent and 2 shows delivered; higher values draw no status icon here.
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }

            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        // Seen overrides any icon set above.
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }

        // The play button is enabled only while the record service is READY.
        setVoiceButtonState(holder.audioPlayButton, getRecordService().getPlaybackState().equals(PlaybackState.READY));

        if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(PlaybackState.IN_PLAY)) {
            holder.audioPlayButton.setImageResource(R.drawable.audio_file_msg_pause);
        } else {
            holder.audioPlayButton.setImageResource(R.drawable.vois_msg_play);
        }
        AnimationUtils.setFileIcon(holder.fileStatusImage, type);

        DimenUtils.highlightText(holder.fileNameText, message.getMsg(), getSearchKey(), BufferType.SPANNABLE);
        // Status -5 shows the reload button. Outside selection mode, tapping it calls
        // uploadFileMessage.
        if (message.getMsgStatus() == -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.reloadButton.setVisibility(View.GONE);
        }
    }

    private View buildVoiceIncomingView(ZangiMessage message, VoiceIncomingHolder holder,int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_voice_incoming_left,null);
        } else {
            view = mInflater.inflate(R.layout.message_row_voice_incoming,null);
        }
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);

        holder.container = (LinearLayout) view.findViewById(R.id.incoming_message_layout);
        holder.avatar = (ImageView)view.findViewById(R.id.contact_avatar);
        holder.contactName = (TextView) view.findViewById(R.id.contact_name);
        holder.voicePlayButton = (ImageView) view.findViewById(R.id.voice_play_button);
        holder.durationText = (TextView) view.findViewById(R.id.incoming_voice_duration);
        holder.seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        holder.reloadButton = (ImageView) view.findViewById(R.id.reload_button_incomming);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        // Voice bubbles are fixed at maxBubbleWidth.
        holder.container.getLayoutParams().width = maxBubbleWidth;
        holder.fileProgressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);

        return view;
    }

    private void fillVoiceIncomingView(final ZangiMessage message,final VoiceIncomingHolder holder, int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime((message.getTime()).longValue(), mContext));
        setGroupChatContactName(holder.contactName,holder.dateText,message);
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.cloudLayout,DimenUtils.dpToPx(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.cloudLayout,0);
        }
        
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            long filterTime = Long.parseLong(searchKey);
            
            Long msgTime = message.getTime();
            if (DateUtils.isDifferentDay(filterTime, msgTime)) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1f);
            }
        } else {
            holder.setAlpha(1f);
        }
        
        // The duration text comes from the message text through AnimationUtils.setMessageText.
        AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
        
        // Incoming voice callbacks attach at status -3 with a positive transfer id.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            holder.setTransferCallback(new TransferCallback() {
                @Override
                public void onTransferCreated(int id) {
                }

                @Override
                public void onTransferProgress(int id, long progress) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.fileProgressBar.getVisibility() != View.VISIBLE) {
                            holder.fileProgressBar.setVisibility(View.VISIBLE);
                        }
                        
                        // Play is disabled while the download runs and enabled when it completes.
                        setVoiceButtonState(holder.voicePlayButton, false);
                    }
                }

                @Override
                public void onTransferComplete(int id, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        holder.fileProgressBar.setVisibility(View.GONE);
                        setVoiceButtonState(holder.voicePlayButton, true);
                    }
                }

                @Override
                public void onLowMemory(int id) {
                }

                @Override
                public void onTransferAborted() {
                }

                @Override
                public void onTransferError(int id, Object state) {
                }

                @Override
                public void onTransferFailed(int id) {
                }
            });
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.fileProgressBar.setVisibility(View.GONE);
        }		
    }

    private void updateVoiceIncomingView(final ZangiMessage message, final VoiceIncomingHolder holder,final int position) {
        holder.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                }
            }
        });

        OnLongClickListener listener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        };
        
        // Binds the seek bar by message id before listeners so playback progress lands on this
        // row.
        getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
        holder.container.setOnLongClickListener(listener);
        holder.voicePlayButton.setOnLongClickListener(listener);
        holder.seekBar.setOnLongClickListener(listener);
        holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        holder.voicePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    try {
                        // Incoming voice plays the file at BASE_DIR plus message id plus .m4a, not
                        // the message's file path.
                        File fileCheck = new File(FilePaths.BASE_DIR + message.getMsgId() + ".m4a");
                        if (getRecordService().isPlaying()) {
                            holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                        } else {
                            holder.voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                        }
                        getRecordService().play(fileCheck.getAbsolutePath(), message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        // Nothing plays: the icon goes back to play.
                        holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                        e.printStackTrace();
                    }
                }
            }
        });

        holder.reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload calls downloadVoiceMessage, which acts only for status -5 or below.
                downloadVoiceMessage(message, holder.voicePlayButton);
            }
        });
        
        buildAvatarClickListener(holder.avatar, message);

        // Status -5 or below shows reload and disables play; status -1 also disables play.
        if (message.getMsgStatus() <= -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
            setVoiceButtonState(holder.voicePlayButton, false);
        } else {
            holder.reloadButton.setVisibility(View.GONE);
        }

        if (message.getMsgStatus() == -1) {
            setVoiceButtonState(holder.voicePlayButton, false);
        } else {
            // While this message plays, the row shows pause and the service's progress text;
            // otherwise play and the stored duration.
            if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlaybackState().equals(PlaybackState.IN_PLAY)) {
                holder.voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                holder.durationText.setText(getRecordService().getCurrentProgressText());
            } else {
                holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
            }
        }
    }

    private void setVoiceButtonState(View view, boolean isState) {
        // Enabled views are fully opaque; disabled ones drop to half alpha.
        if (isState) {
            view.setAlpha(1);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }


    private View buildVoiceOutgoingView(final ZangiMessage message, VoiceOutgoingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_voice_outgoing_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_voice_outgoing, null);
        }
        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.cloudLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.durationText = (TextView) convertView.findViewById(R.id.outgoing_voice_message);
        holder.voicePlayButton = (ImageView) convertView.findViewById(R.id.outgoing_voice_play_button);
        holder.reloadButton = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.durationText.setVisibility(View.VISIBLE);
        // Outgoing voice bubbles are fixed at maxBubbleWidth.
        holder.cloudLayout.getLayoutParams().width = maxBubbleWidth;
        holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        return convertView;
    }//buildVoiceOutgoingView

    private void fillVoiceOutgoingView(final ZangiMessage message, final VoiceOutgoingHolder holder, final int position) {

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }

            setBubbleMargin(holder.cloudLayout, DimenUtils.dpToPx(5));

        } else {

            if (isLeftHanded) {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.cloudLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }


        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // For a date search, searchKey must hold a millisecond timestamp as a decimal string.
            // Any other value makes parseLong throw NumberFormatException. Messages on other days
            // than the key are drawn at 0.4 alpha and those on its day at full alpha.
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }

        AnimationUtils.setMessageText(message.getMsg(), holder.durationText);

        // Progress is shown only at status -2 with a positive transfer id; every other case drops
        // the callback and hides the bar.
        if (message.getFileTransferId() > 0) {
            if (message.getMsgStatus() == -2) {
                holder.setTransferCallback(new TransferCallback() {
                    @Override
                    public void onTransferCreated(int i) {
                    }

                    @Override
                    public void onTransferProgress(int i, long l) {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            holder.fileProgressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onTransferComplete(int i, String s) {
                        if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                            holder.fileProgressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onTransferFailed(int i) {
                    }

                    @Override
                    public void onTransferAborted() {
                    }

                    @Override
                    public void onTransferError(int i, Object o) {
                    }

                    @Override
                    public void onLowMemory(int i) {
                    }
                });
                CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
            } else {
                holder.setTransferCallback(null);
                holder.fileProgressBar.setVisibility(View.GONE);
            }
        } else {
            holder.setTransferCallback(null);
            holder.fileProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateVoiceOutgoingView(final ZangiMessage message, final VoiceOutgoingHolder holder,
                                         final int position) {
        holder.cloudLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                }
            }
        });
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        };
        holder.cloudLayout.setOnLongClickListener(onLongClickListener);
        holder.voicePlayButton.setOnLongClickListener(onLongClickListener);

        getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
        holder.seekBar.setOnLongClickListener(onLongClickListener);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }
        });

        holder.voicePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    String filePath = message.getFilePath();
                    try {
                        // The icon reflects the playing state before play() is called. If play()
                        // throws IOException, the icon is set back to play.
                        if (getRecordService().isPlaying()) {
                            holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                        } else {
                            holder.voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                        }
                        getRecordService().play(filePath, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        // Nothing plays: the icon goes back to play.
                        holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
                        e.printStackTrace();
                    }
                }

            }
        });
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload retries the upload, which acts only for status -5 or below.
                uploadVoiceMessage(message, holder.voicePlayButton);
            }
        });
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
        // Same status icons and 500 ms recheck as the other outgoing rows.
        if (message.getMsgStatus() < 1) {
            if (Math.abs(System.currentTimeMillis() - message.getTime()) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext == null) {
                            return;
                        }
                        if (isItemVisible(position) && items.get(position).getMsgStatus() < 1) {
                            updateVoiceOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
        // Play is enabled only while the record service is READY.
        setVoiceButtonState(holder.voicePlayButton, getRecordService().getPlaybackState().equals(PlaybackState.READY));

        // status -5 shows the reload button, which uploads the voice message again
        if (message.getMsgStatus() == -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.reloadButton.setVisibility(View.GONE);
        }
        // When this message is playing the method ends after setting pause and progress text;
        // otherwise the play icon and stored duration are restored.
        if (getRecordService().getCurrentMessageId().equals(message.getMsgId())) {
            if (getRecordService().getPlaybackState().equals(PlaybackState.IN_PLAY)) {
                holder.voicePlayButton.setImageResource(R.drawable.audio_file_msg_pause);
                holder.durationText.setText(getRecordService().getCurrentProgressText());
                return;
            }
        }
        holder.voicePlayButton.setImageResource(R.drawable.vois_msg_play);
        AnimationUtils.setMessageText(message.getMsg(), holder.durationText);
    }

    private View buildTextIncomingView(final ZangiMessage message, TextIncomingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_incoming_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_incoming, null);
        }

        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.container = (LinearLayout) convertView.findViewById(R.id.incoming_message_layout);
        holder.avatar = (ImageView) convertView.findViewById(R.id.contact_avatar);
        holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
        holder.messageText = (TextView) convertView.findViewById(R.id.incoming_message);
        holder.dateText = (TextView) convertView.findViewById(R.id.message_incoming_date);
        holder.linkImage = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.linkDescription = (TextView) convertView.findViewById(R.id.link_description);
        holder.bubble = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);
        holder.bubble.setVisibility(View.VISIBLE);
        holder.messageText.setVisibility(View.VISIBLE);
        return convertView;
    }//buildTextIncomingView

    private void fillTextIncomingView(final ZangiMessage message, final TextIncomingHolder holder, final int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
        // Orientation is chosen before the text is set, from the cached width or a fresh
        // measurement.
        setOrientation(message, holder.container);
        setGroupChatContactName(holder.contactName, holder.dateText, message);

        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.bubble, DimenUtils.dpToPx(5));
        } else {
            holder.avatar.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.container.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.bubble, 0);
        }

        // Without cached spans the text is turned into HTML only when convertToHtml reports
        // markup; a null parse falls back to an empty string.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String text = message.getMsg();
            StringBuilder txt = new StringBuilder();
            if (DateUtils.convertToHtml(text, txt)) {
                Spanned sText = Html.fromHtml(txt.toString(), new HtmlImageGetter(res, false), null);
                AnimationUtils.setSpannedText(txt, sText);
                DimenUtils.setHighlightedText(holder.messageText, sText == null ? StringUtils.getEmpty() : sText, getSearchKey(), TextView.BufferType.SPANNABLE);
            } else {
                DimenUtils.setHighlightedText(holder.messageText, text, getSearchKey(), TextView.BufferType.SPANNABLE);
            }
        } else {
            DimenUtils.setHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), getSearchKey(), TextView.BufferType.SPANNABLE);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // Date mode dims other days to 0.4 using the time parsed from searchKey.
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }

        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, phonePattern, "tel:");
        holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));

        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });


        holder.messageText.setLinksClickable(true);

        // Incoming previews follow isLinkPreviewEnabled; a disabled setting only resets the
        // maximum width.
        if (checkString(message.getExtra())) {
            if (RunoEngine.getInstance().getConfigurationService().isLinkPreviewEnabled()) {
                loadLinkInfo(message, holder.messageText, holder.linkDescription, holder.linkImage, holder.container, holder, position);
            } else {
                holder.messageText.setMaxWidth(maxBubbleWidth);
            }
        } else {
            holder.linkImage.setVisibility(View.GONE);
            holder.linkDescription.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }
    }

    private void updateTextIncomingView(final ZangiMessage message, final TextIncomingHolder holder, final int position) {
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick incomingMessageLayout");
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick incomingMessageLayout");
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Outside selection a tap on the bubble opens the text menu.
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });

        buildAvatarClickListener(holder.avatar, message);

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Edited messages show an edited drawable at the start of the date text.
        int editDrawable = 0;
        if (message.isEdited()) {
            // fill runs before update in getView, so dropping the cached spans here takes effect
            // on the next bind of this message.
            smiliesMap.remove(message.getMsgId());
            editDrawable = R.drawable.edited_incoming;
        }
        holder.dateText.setCompoundDrawablesWithIntrinsicBounds(editDrawable, 0, 0, 0);
    }


    private View buildTextOutgoingView(final ZangiMessage message, TextOutgoingHolder holder, final int position) {
        View convertView;
        if (isLeftHanded) {
            convertView = mInflater.inflate(R.layout.message_row_outgoing_left, null);
        } else {
            convertView = mInflater.inflate(R.layout.message_row_outgoing, null);
        }
        holder.groupText = (TextView) convertView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.group_layout);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.messageText = (TextView) convertView.findViewById(R.id.outgoing_message);
        holder.linkImage = (ImageView) convertView.findViewById(R.id.link_thumb);
        holder.linkDescription = (TextView) convertView.findViewById(R.id.link_description);
        holder.cloudLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_outgoing);
        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);
        holder.cloudLayout.setVisibility(View.VISIBLE);
        // Visibility is set once at build time.
        holder.messageText.setVisibility(View.VISIBLE);
        return convertView;
    }

    private void fillTextOutgoingView(final ZangiMessage message, TextOutgoingHolder holder, final int position) {

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }

            setBubbleMargin(holder.bubbleLayout, 0);

        }

        // Same caching rule as the incoming row: cached spans first, else HTML only when markup is
        // found.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String removeUrlMessage = message.getMsg();
            StringBuilder emojiMessageSB = new StringBuilder();
            if (DateUtils.convertToHtml(removeUrlMessage, emojiMessageSB)) {
                Spanned spanned = Html.fromHtml(emojiMessageSB.toString(), new HtmlImageGetter(res, false), null);
                CharSequence sp = spanned;
                AnimationUtils.applyAnimatedSpans(emojiMessageSB, spanned);
                if (sp == null) {
                    sp = StringUtils.emptyText();
                }
                DimenUtils.setSearchHighlightedText(holder.messageText, sp, this.getSearchKey(), TextView.BufferType.SPANNABLE);
            } else {
                DimenUtils.setSearchHighlightedText(holder.messageText, removeUrlMessage, this.getSearchKey(), TextView.BufferType.SPANNABLE);
            }
        } else {
            DimenUtils.setSearchHighlightedText(holder.messageText, smiliesMap.get(message.getMsgId()), this.getSearchKey(), TextView.BufferType.SPANNABLE);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        Linkify.addLinks(holder.messageText, phonePattern, "tel:");

        holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));

        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessage");
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        holder.messageText.setLinksClickable(true);

        // Orientation is set after the text, from the width cache or a fresh measurement.
        setOrientation(message, holder.bubbleLayout);

        if (checkString(message.getExtra())) {
            // Outgoing previews follow isLoadContentUrlEnabled rather than the incoming setting.
            boolean isLoadContentUrl = RunoEngine.getInstance().getConfigurationService().isLoadContentUrlEnabled();
            if (isLoadContentUrl) {
                loadLinkInfo(message, holder.messageText, holder.linkDescription, holder.linkImage, holder.bubbleLayout, holder, position);
            } else {
                holder.messageText.setMaxWidth(maxBubbleWidth);
            }
        } else {
            holder.linkImage.setVisibility(View.GONE);
            holder.linkDescription.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }

        holder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessageLayout");
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick outgoingMessageLayout");
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });

        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
    }

    private void updateTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // res holds the edited drawable, placed at the start of the date text alongside the status
        // icon at its end.
        int res = 0;
        if (message.isEdited()) {
            res = R.drawable.edited_outgoing;
            smiliesMap.remove(message.getMsgId());
            // For an edited message the cached spans are dropped and the orientation is worked out
            // again from the width cache or a fresh measurement.
            setOrientation(message, holder.bubbleLayout);
        }

        // Worked example: status 0 sent 300 ms ago shows the empty icon and rechecks in 500 ms;
        // after that window it shows trying.
        if (message.getMsgStatus() < 1) {
            long currentTime = System.currentTimeMillis();
            long messageTime = message.getTime();
            long timeDelta = Math.abs(currentTime - messageTime);

            // A just-sent message is checked again shortly after
            if (timeDelta < 500)
            {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext != null) {
                            if (isItemVisible(position)) {
                                if (items.get(position).getMsgStatus() < 1) {
                                    updateTextOutgoingView(items.get(position), holder, position);
                                }
                            }
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_delivered, 0);
        }
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_seen, 0);
        }
    }

    private View buildLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, int position) {
        View view = null;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_map_incoming_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_map_incoming, null);
        }

        holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.infoContainer = (RelativeLayout) view.findViewById(R.id.incoming_message);
        // The pin icon is the contact avatar view of this layout.
        holder.pinIcon = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.addressText = (TextView) view.findViewById(R.id.contact_name);
        holder.descriptionText = (TextView) view.findViewById(R.id.incoming_map_description_text);
        // The description view is prepared by AnimationUtils.setupTextView once per row.
        AnimationUtils.setupTextView(holder.descriptionText);
        holder.mapImage = (ImageView) view.findViewById(R.id.map_incoming_image);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);

        holder.cloudLayout.setVisibility(View.VISIBLE);
        view.setTag(holder);
        return view;
    }

    private void fillLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));

        setGroupChatContactName(holder.addressText, holder.dateText, message);

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.infoContainer.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.infoContainer.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.cloudLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.infoContainer.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.infoContainer.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.cloudLayout, 0);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        // Map snapshots are read from MAP_DIR as msgId.png, with the map drawable as placeholder.
        mapImageLoader.loadImage(FilePaths.MAP_DIR + message.getMsgId() + ".png", holder.mapImage, R.drawable.map);

        // The address is filled in later by a geocoder lookup.
        detectAdress(holder.descriptionText, message);
    }

    private void updateLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, final int position) {
        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Outside selection a tap opens the map screen at the coordinates stored in
                    // msgInfo.
                    onMapClickHandler(message.getMsgInfo());
                }
            }
        });

        holder.mapImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        buildAvatarClickListener(holder.pinIcon, message);


        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }


        if (message.isFirstInGroup()) {
            holder.pinIcon.setVisibility(View.VISIBLE);
            // The first message of a run shows the sender's avatar in the pin icon.
            avatarInitialLoader.loadImage(message.getFrom(), holder.pinIcon, R.drawable.chat_default_avatar);
        } else {
            holder.pinIcon.setVisibility(View.GONE);
        }
    }

    private View buildLocationOutgoingView(final ZangiMessage message, SystemMessageHolder holder, int position) {
        View view = null;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_map_outgoing_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_map_outgoing, null);
        }

        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.descriptionText = (TextView) view.findViewById(R.id.outgoing_map_description);
        AnimationUtils.setupTextView(holder.descriptionText);
        holder.actionLayout = (RelativeLayout) view.findViewById(R.id.outgoing_message_map);
        holder.iconView = (ImageView) view.findViewById(R.id.map_outgoing_image);
        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_outgoing);
        holder.dateText = (TextView) view.findViewById(R.id.message_outgoing_date);

        // Visibility is set once at build time.
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        view.setTag(holder);
        return view;
    }

    private void buildAvatarClickListener(ImageView avatar, final ZangiMessage message) {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive contact id in a one-to-one chat opens the contact screen; groups, or
                // a contact id of 0 or below, open info for the message's sender.
                Long id = zangiChat.getContactId();
                if (id > 0 && !zangiChat.isGroup()) {
                    avatarClickFunctional(id);
                } else {
                    mScreenChat.openRecentInfo(message.getFrom());
                }
            }
        });
    }

    private void fillLocationOutgoingView(ZangiMessage message, SystemMessageHolder holder, int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));

        // Outgoing map bubbles use the photo variants of the green bubbles.
        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.actionLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.actionLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.actionLayout, 0);
        }

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        // The same MAP_DIR file naming as incoming map rows.
        mapImageLoader.loadImage(FilePaths.MAP_DIR + message.getMsgId() + ".png", holder.iconView, R.drawable.map);

        detectAdress(holder.descriptionText, message);
    }

    private void updateLocationOutgoingView(final ZangiMessage message, final SystemMessageHolder holder, final int position) {
        holder.iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    onMapClickHandler(message.getMsgInfo());
                }
            }
        });

        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));

        // Same status rules as the text row, drawn on dateText.
        if (message.getMsgStatus() < 1) {
            long currentTime = System.currentTimeMillis();
            long messageTime = message.getTime();
            long timeDelta = Math.abs(currentTime - messageTime);

            // A just-sent message is checked again shortly after
            if (timeDelta < 500)
            {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext != null) {
                            if (isItemVisible(position)) {
                                if (items.get(position).getMsgStatus() < 1) {
                                    updateLocationOutgoingView(items.get(position), holder, position);
                                }
                            }
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
        }

        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    private View buildImageIncomingView(final ZangiMessage message, ImageIncomingHolder holder, int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_image_incoming_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_image_incoming, null);
        }
        holder.avatar = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) view.findViewById(R.id.contact_name);
        holder.reloadButton = (ImageView) view.findViewById(R.id.media_reload_button);
        holder.bubble = (RelativeLayout) view.findViewById(R.id.incoming_message);
        holder.thumbnail = (ImageView) view.findViewById(R.id.file_incoming_image);
        holder.captionText = (TextView) view.findViewById(R.id.description_text);
        holder.progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
        holder.sizeText = (TextView) view.findViewById(R.id.media_message_info);
        // The holder is tagged here, and getViewImageIncoming tags the row again with the same
        // holder.
        view.setTag(holder);
        return view;
    }

    private void fillImageIncomingView(final ZangiMessage message, final ImageIncomingHolder holder, final int position) {
        // Clears the size text first; the transfer branch below may set it again.
        holder.sizeText.setText("");
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
        holder.cancelButton.setVisibility(View.GONE);
        setGroupChatContactName(holder.nameText, holder.dateText, message);

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            } else {
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);
            }
            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            } else {
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }

        // A non-empty caption is shown with smiley spans, search highlight and links; an empty one
        // hides the caption view.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.captionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(),
                    TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, phonePattern, "tel:");
            holder.captionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setLinksClickable(true);
            holder.captionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItemsOnClick(position, holder.rootView);
                }
            });
        } else {
            holder.captionText.setVisibility(View.GONE);
        }



        Logger.debug("NEW_ANIM", "before callback trid = " + message.getFileTransferId() + " message status = " + message.getMsgStatus() + " mgs type = " + message.getMsgType());
        // Attach a progress callback to the transfer that is still running for this message
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {
            prepareMediaAnimation(mContext, message, holder);
            holder.setTransferCallback(createAwsCallback(message, holder));
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            if (message.getMsgStatus() <= -5) {
                Logger.debug("NEW_ANIM", "failedMedia UI");
                failedMedia(message, holder);
            } else {
                Logger.debug("NEW_ANIM", "finishMediaProgress UI 2");
                hideMediaProgress(message, holder);
            }
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // In DATE mode searchKey must hold a decimal long, read as epoch milliseconds;
            // otherwise parseLong throws NumberFormatException. Rows off the searched day are
            // dimmed to 0.4.
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else if (RunoEngine.getInstance().getMessagingService().cancelFileTransfer(message.getMsgId())) {
                    message.setStatus(-5);
                    RunoEngine.getInstance().getConversationManager().updateMessage(message);
                    failedMedia(message, holder);
                }
            }
        });
        // Loads the thumbnail last, after the transfer views are set.
        holder.bindMessage(message);
    }

    private void updateImageIncomingView(final ZangiMessage message, final ImageIncomingHolder holder, final int position) {

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Reload calls downloadMessage, which acts only at status -5 or for an invalid
                    // file.
                    downloadMessage(message, holder);
                }
            }
        });
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });
        buildAvatarClickListener(holder.avatar, message);

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
        // Status -5 or below shows the failed state again during update.
        if (message.getMsgStatus() <= -5) {
            Logger.debug("NEW_ANIM", "failedMedia UI");
            failedMedia(message, holder);
        }

    }

    private View buildImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        View rowView;
        if (isLeftHanded) {
            rowView = mInflater.inflate(R.layout.message_row_image_outgoing_left, null);
        } else {
            rowView = mInflater.inflate(R.layout.message_row_image_outgoing, null);
        }
        holder.bubbleLayout = (LinearLayout) rowView.findViewById(R.id.layout_cloud_outgoing_file);
        holder.messageLayout = (RelativeLayout) rowView.findViewById(R.id.outgoing_message_file);
        holder.groupText = (TextView) rowView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) rowView.findViewById(R.id.group_layout);
        holder.progressBar = (CircularProgressBar) rowView.findViewById(R.id.media_progress_bar);
        holder.dateText = (TextView) rowView.findViewById(R.id.message_outgoing_date);
        holder.captionText = (TextView) rowView.findViewById(R.id.outgoing_file_description);
        holder.reloadButton = (ImageView) rowView.findViewById(R.id.media_reload_button);
        holder.thumbnailView = (ImageView) rowView.findViewById(R.id.file_outgoing_image);
        holder.cancelButton = (ImageView) rowView.findViewById(R.id.media_cancel_button);
        holder.sizeText = (TextView) rowView.findViewById(R.id.media_message_info);
        rowView.setTag(holder);
        return rowView;
    }

    private void fillImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        // Outgoing images load their thumbnail before anything else is set.
        holder.bindMessage(message);
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
        holder.sizeText.setText("");

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.captionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(),
                    TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, phonePattern, "tel:");
            holder.captionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, holder.rootView);
                }
            });
            holder.captionText.setLinksClickable(true);
        } else {
            holder.captionText.setVisibility(View.GONE);
        }

        Logger.debug("NEW_ANIM", "before callback trid = " + message.getFileTransferId() + " message status = " + message.getMsgStatus() + " mgs type = " + message.getMsgType());

        // Attach a progress callback to the transfer that is still running for this message
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -2) {
            prepareMediaAnimation(mContext, message, holder);
            holder.setTransferCallback(createAwsCallback(message, holder));
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));
            if (message.getMsgStatus() <= -5) {
                failedMedia(message, holder);
            } else {
                hideMediaProgress(message, holder);
            }
        }
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else if (RunoEngine.getInstance().getMessagingService().cancelFileTransfer(message.getMsgId())) {
                    message.setStatus(-5);
                    RunoEngine.getInstance().getConversationManager().updateMessage(message);
                    failedMedia(message, holder);
                }
            }
        });
    }

    private void updateImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Reload calls uploadMessage, which acts only at status -5.
                    uploadMessage(message, holder);
                }

            }
        });

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Same status icons and 500 ms recheck as the other outgoing rows.
        if (message.getMsgStatus() < 1) {
            if (Math.abs(System.currentTimeMillis() - message.getTime()) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                // Check the status again shortly after a freshly sent message
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext == null || !isItemVisible(position)) {
                            return;
                        }
                        if (items.get(position).getMsgStatus() < 1) {
                            updateImageOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        // Only status -5 shows the reload button.
        if (message.getMsgStatus() == -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.reloadButton.setVisibility(View.GONE);
        }
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    private View buildVideoIncomingView(final ZangiMessage message, final VideoIncomingHolder holder, final int position) {
        View rowView;
        if (isLeftHanded) {
            rowView = mInflater.inflate(R.layout.message_row_video_incoming_left, null);
        } else {
            rowView = mInflater.inflate(R.layout.message_row_video_incoming, null);
        }
        holder.bubbleLayout = (RelativeLayout) rowView.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.messageLayout = (RelativeLayout) rowView.findViewById(R.id.incoming_message);
        holder.dateText = (TextView) rowView.findViewById(R.id.message_incoming_date);
        holder.avatar = (ImageView) rowView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) rowView.findViewById(R.id.contact_name);
        holder.groupText = (TextView) rowView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) rowView.findViewById(R.id.group_layout);
        holder.playButton = (ImageView) rowView.findViewById(R.id.play_media_button);
        holder.cancelButton = (ImageView) rowView.findViewById(R.id.media_cancel_button);
        holder.progressBar = (CircularProgressBar) rowView.findViewById(R.id.media_progress_bar);
        holder.reloadButton = (ImageView) rowView.findViewById(R.id.media_reload_button);
        holder.thumbnailView = (ImageView) rowView.findViewById(R.id.file_incoming_image);
        holder.descriptionText = (TextView) rowView.findViewById(R.id.description_text);
        holder.durationText = (TextView) rowView.findViewById(R.id.downloadind_video_size);
        holder.sizeText = (TextView) rowView.findViewById(R.id.media_message_info);
        // The holder is tagged here as well as in getViewVideoIncoming.
        rowView.setTag(holder);
        return rowView;
    }

    private void fillVideoIncomingView(final ZangiMessage item, final VideoIncomingHolder holder, final int position) {
        setGroupChatContactName(holder.nameText, holder.dateText, item);
        if (item.isFirstInGroup()) {
            if (isLeftHanded)
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left_photo);
            else
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_photo);

            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded)
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_left_photo);
            else
                holder.messageLayout.setBackgroundResource(R.drawable.conversation_bubble_photo);

            setBubbleMargin(holder.bubbleLayout, 0);
        }

        if (item.getMsg() != null && item.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(item.getMsgId(), item.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, phonePattern, "tel:");
            holder.descriptionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, holder.rootView);
                }
            });
            holder.descriptionText.setLinksClickable(true);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }

        holder.sizeText.setText("");
        Logger.debug("NEW_ANIM", "before callback trid = " + item.getFileTransferId() + " message status = " + item.getMsgStatus()+" mgs type = "+item.getMsgType());
        // Incoming video transfers attach at status -3 with a positive transfer id; otherwise -5
        // or below shows the failed state and the rest show the duration and hide progress.
        if (item.getFileTransferId() > 0 && item.getMsgStatus() == -3) {
                prepareMediaAnimation(mContext, item, holder);
                holder.setTransferCallback(createAwsCallback(item, holder));
                CoreEngine.getInstance().getMessagingService().bindTransferCallback(item, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime().longValue(), mContext));
            if (item.getMsgStatus() <= -5) {
                failedMedia(item, holder);
            } else  {
                // The duration may be read from the file and saved on the message when it is not
                // stored.
                setVideoDurationText(item, holder.durationText);
                hideMediaProgress(item, holder);
            }
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            holder.setAlpha(1f);
        }

        // The thumbnail is loaded after the transfer state is set.
        holder.bindMessage(item);

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Cancel marks the message -5 and shows the failed state, only when
                    // cancelFileTransfer returns true.
                    if (RunoEngine.getInstance().getMessagingService().cancelFileTransfer(item.getMsgId())) {
                        item.setStatus(-5);
                        RunoEngine.getInstance().getConversationManager().updateMessage(item);
                        failedMedia(item, holder);
                    }
                }
            }
        });
    }

    private void updateVideoIncomingView(final ZangiMessage item, final VideoIncomingHolder holder, final int position) {
        final String conversation = item.getChat();
        final String mid = item.getMsgId();
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    selectedItemsOnClick(position, holder.rootView);
                else
                    onPictureClickHandler(conversation, mid);
            }
        });

        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    downloadMessage(item, holder);
                }
            }
        });
        holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });
        buildAvatarClickListener(holder.avatar, item);

        if (item.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(item));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        if (item.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            // The first message of a run shows the sender's avatar.
            avatarInitialLoader.loadImage(item.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        if (item.getMsgStatus() <= -5) {
            Logger.debug("NEW_ANIM", "failedMedia UI");
            failedMedia(item, holder);
        }
    }

    private View buildVideoOutgoingView(ZangiMessage item, VideoOutgoingHolder holder, int position) {
        View view;
        LinearLayout cloudFileLayout;
        RelativeLayout bubble;
        ImageView cancelButton;
        ImageView reloadButton;
        ImageView thumbnailView;
        TextView dateText;
        TextView nameText;
        TextView sizeText;
        CircularProgressBar progressBar;
        ImageView playButton;
        LinearLayout groupLayout;
        TextView groupText;

        if (isLeftHanded)
            view = mInflater.inflate(R.layout.message_row_video_outgoing_left, null);
        else
            view = mInflater.inflate(R.layout.message_row_video_outgoing, null);

        bubble = (RelativeLayout) view.findViewById(R.id.outgoing_message_file);
        cloudFileLayout = (LinearLayout) view.findViewById(R.id.layout_cloud_outgoing_file);
        cloudFileLayout.setVisibility(View.VISIBLE);
        dateText = (TextView) view.findViewById(R.id.message_outgoing_date);
        groupText = (TextView) view.findViewById(R.id.group_text);
        groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        nameText = (TextView) view.findViewById(R.id.outgoing_file_description);
        progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
        // The progress starts at 0 for a new row.
        progressBar.setProgress(0.0F);
        playButton = (ImageView) view.findViewById(R.id.play_media_button);
        cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
        // The update method binds the reload button to a retry upload.
        reloadButton = (ImageView) view.findViewById(R.id.media_reload_button);
        thumbnailView = (ImageView) view.findViewById(R.id.file_outgoing_image);
        sizeText = (TextView) view.findViewById(R.id.media_message_info);

        holder.bubble = bubble;
        holder.cancelButton = cancelButton;
        holder.reloadButton = reloadButton;
        holder.thumbnailView = thumbnailView;
        holder.dateText = dateText;
        holder.sizeText = sizeText;
        holder.progressBar = progressBar;
        holder.nameText = nameText;
        holder.playButton = playButton;
        holder.cloudFileLayout = cloudFileLayout;
        holder.groupText = groupText;
        holder.groupLayout = groupLayout;

        view.setTag(holder);

        return view;
    }

    private void fillVideoOutgoingView(final ZangiMessage item, final VideoOutgoingHolder holder, final int position) {
        if (item.isFirstInGroup()) {
            if (isLeftHanded)
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            else
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);

            setBubbleMargin(holder.cloudFileLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded)
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            else
                holder.bubble.setBackgroundResource(R.drawable.conversation_bubble_green_photo);

            setBubbleMargin(holder.cloudFileLayout, 0);
        }

        holder.bindMessage(item);

        if (item.getMsg() != null && item.getMsg().length() > 0) {
            holder.nameText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.nameText, getTextIfThereSmile(item.getMsgId(), item.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.nameText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.nameText, phonePattern, "tel:");
            holder.nameText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, holder.rootView);
                }
            });
            holder.nameText.setLinksClickable(true);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime().longValue(), mContext));
        holder.sizeText.setText("");

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            holder.setAlpha(1f);
        }

        Logger.debug("NEW_ANIM", "before callback trid = " + item.getFileTransferId() + " message status = " + item.getMsgStatus()+" mgs type = "+item.getMsgType());
        // Outgoing video transfers attach at status -2 with a positive transfer id. Otherwise
        // status -1 or above hides progress, -5 shows the failed state, and other values leave the
        // progress views as they were.
        if (item.getFileTransferId() > 0 && item.getMsgStatus() == -2) {
            holder.setTransferCallback(createAwsCallback(item, holder));
            CoreEngine.getInstance().getMessagingService().bindTransferCallback(item, holder.getTransferCallback());
        } else {
            holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime().longValue(), mContext));
            if (item.getMsgStatus() >= -1) {
                Logger.debug("NEW_ANIM", "finishMediaProgress UI 1");
                hideMediaProgress(item, holder);
            } else if (item.getMsgStatus() == -5) {
                Logger.debug("NEW_ANIM", "failedMedia UI");
                failedMedia(item, holder);
            }
        }
    }

    private void updateVideoOutgoingView(final ZangiMessage item, final VideoOutgoingHolder holder, final int position) {
        final String conversation = item.getChat();
        final String mid = item.getMsgId();

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // The task manager's listener is cleared before the transfer is cancelled.
                    TaskManager.getInstance().setListener(null);
                    if (RunoEngine.getInstance().getMessagingService().cancelFileTransfer(item.getMsgId())) {
                        item.setStatus(-5);
                        RunoEngine.getInstance().getConversationManager().updateMessage(item);
                        failedMedia(item, holder);
                    }
                }
            }
        });
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    selectedItemsOnClick(position, holder.rootView);
                else
                    onPictureClickHandler(conversation, mid);
            }
        });

        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    selectedItemsOnClick(position, holder.rootView);
                else
                    uploadMessage(item, holder);
            }
        });

        if (item.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(item));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Rows at status -4 get no long-click listener.
        if (item.getMsgStatus() != -4)
            holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return selectedItemsOnLongClick(position, holder.rootView);
                }
            });

        // Same status icons and 500 ms recheck as the other outgoing rows.
        if (item.getMsgStatus() < 1) {
            if (Math.abs(System.currentTimeMillis() - item.getTime().longValue()) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                // Re-check shortly after sending so the status icon catches up
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (mContext != null && isItemVisible(position)) {
                            if (items.get(position).getMsgStatus() < 1)
                                updateVideoOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (item.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (item.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        if (item.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Inflates the left- or right-handed sticker layout.
     */
    private View buildStickerIncomingView(ZangiMessage item, StickerIncomingHolder holder, int position) {
        View view;
        TextView dateText;
        TextView contactName;
        ImageView stickerImage;
        ProgressBar progressBar;
        ImageView avatarView;
        ImageView reloadButton;
        LinearLayout groupLayout;
        TextView groupText;

        // The left-handed layout is the mirror of the standard one with the same ids.
        if (isLeftHanded)
            view = mInflater.inflate(R.layout.message_row_sticker_incoming_left, null);
        else
            view = mInflater.inflate(R.layout.message_row_sticker_incoming, null);

        groupText = (TextView) view.findViewById(R.id.group_text);
        groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        stickerImage = (ImageView) view.findViewById(R.id.file_incoming_sticker);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        avatarView = (ImageView) view.findViewById(R.id.contact_avatar);
        reloadButton = (ImageView) view.findViewById(R.id.reload_button_incoming);
        contactName = (TextView) view.findViewById(R.id.contact_name);

        holder.dateText = dateText;
        holder.stickerImage = stickerImage;
        holder.downloadProgressBar = progressBar;
        holder.avatar = avatarView;
        holder.reloadButton = reloadButton;
        holder.contactName = contactName;
        holder.groupText = groupText;
        holder.groupLayout = groupLayout;
        view.setTag(holder);

        return view;
    }

    private void fillStickerIncomingView(ZangiMessage item, StickerIncomingHolder holder, int position) {
        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(item.getTime().longValue(), mContext));
        // The date text is made visible on each bind.
        holder.dateText.setVisibility(View.VISIBLE);
        setGroupChatContactName(holder.contactName, holder.dateText, item);
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            holder.setAlpha(1f);
        }
    }

    private void updateStickerIncomingView(final ZangiMessage message, final StickerIncomingHolder holder, final int position) {
        holder.stickerImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });

        buildAvatarClickListener(holder.avatar, message);

        holder.stickerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    // Stickers with no info or an id under 2000 open the menu; others open it only
                    // once downloaded, and otherwise the sticker market opens on that group.
                    StickerInfo stickerInfo = getZangiStickerService().getStickerInfo(message.getMsgInfo());
                    if (stickerInfo == null || (stickerInfo != null && Integer.parseInt(stickerInfo.getId()) < 2000)) {
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                    } else if (getZangiStickerService().isDownloaded(stickerInfo.getPath(true))) {
                        showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                    } else {
                        showDownloadStickerScreen(message);
                    }

                }
            }
        });

        if (message.isFirstInGroup()) {
            holder.avatar.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatar, R.drawable.chat_default_avatar);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        }

        else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // The id stays 0 when the sticker info is missing or its id is not numeric, since the
        // exception is swallowed.
        int id = 0;
        try {
            id = Integer.valueOf(getZangiStickerService().getStickerInfo(message.getMsgInfo()).getId());
        } catch (Exception e) {
        }
        // Id 2000 and above uses the market loader; 1000 to 1999 uses the local loader with its
        // height; 0 uses a known tag when present, else the default loader. Ids 1 to 999 load
        // nothing here.
        if (id >= 2000) {
            stickerMarketLoader.load(holder.downloadProgressBar, message, holder.stickerImage, R.drawable.sticker_loading);
        } else if(id >=1000) {
            holder.stickerImage.getLayoutParams().height = stickerLoader.getStickerHeight(message.getMsgInfo());
            stickerLoader.load(message.getMsgInfo(), holder.stickerImage, 0);
        } else if (id == 0) {
            String msgInfo = message.getMsgInfo();
            if (stickerLoader.getStickers().containsKey(msgInfo)) {
                String tag = stickerLoader.getStickers().get(msgInfo);
                holder.stickerImage.getLayoutParams().height = stickerLoader.getStickerHeight(tag);
                stickerLoader.load(tag, holder.stickerImage, 0);
            } else {
                stickerDefaultAmazonLoader.load(holder.downloadProgressBar, message, holder.stickerImage, R.drawable.sticker_loading);
            }
        }
    }

    private View buildStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_sticker_outgoing_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_sticker_outgoing, null);
        }
        // avatarView holds the sticker image of the outgoing layout.
        holder.avatarView = (ImageView) view.findViewById(R.id.file_outgoing_sticker);
        holder.dateText = (TextView) view.findViewById(R.id.message_outgoing_date);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.dateText.setVisibility(View.VISIBLE);
        view.setTag(holder);

        return view;
    }

    private void fillStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        String msgTime = com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext);
        holder.dateText.setText(msgTime);
        // Worked example: a 40px time text plus a stickerDateLenght of 170px gives a minimum width
        // of 210px.
        holder.avatarView.setMinimumWidth((int)(AnimationUtils.measureText(msgTime, holder.dateText.getTextSize()) + stickerDateLenght));

        int id = 0;
        try {
            id = Integer.valueOf(getZangiStickerService().getStickerInfo(message.getMsgInfo()).getId());
        } catch (Exception e) {
        }
        // Same id ranges as the incoming sticker row.
        if (id >= 2000) {
            stickerMarketLoader.load(message, holder.avatarView, R.drawable.sticker_loading);
        } else if(id >=1000) {
            holder.avatarView.getLayoutParams().height = stickerLoader.getStickerHeight(message.getMsgInfo());
            stickerLoader.load(message.getMsgInfo(), holder.avatarView, 0);
        } else if (id == 0) {
            String msgInfo = message.getMsgInfo();
            if (stickerLoader.getStickers().containsKey(msgInfo)) {
                String tag = stickerLoader.getStickers().get(msgInfo);
                holder.avatarView.getLayoutParams().height = stickerLoader.getStickerHeight(tag);
                stickerLoader.load(tag, holder.avatarView, 0);
            } else {
                stickerDefaultAmazonLoader.load(message, holder.avatarView, R.drawable.sticker_loading);
            }
        }

        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            long key = Long.parseLong(searchKey);
            if (DateUtils.isDifferentDay(key, message.getTime())) {
                holder.setAlpha(0.4F);
            } else {
                holder.setAlpha(1.0F);
            }
        } else {
            holder.setAlpha(1.0F);
        }
    }

    private void updateStickerOutgoingView(final ZangiMessage message, final StickerOutgoingHolder holder, final int position) {
        holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return selectedItemsOnLongClick(position, holder.rootView);
            }
        });
        holder.avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    selectedItemsOnClick(position, holder.rootView);
                } else {
                    showMenuDialogForSticker(mContext.getString(R.string.sticker_message), mContext, false, message, holder, true);
                }
            }
        });

        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        }

        else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        holder.dateText.setText(com.zalrebex.zangi.core.d.DateUtils.formatTime(message.getTime(), mContext));

        // Same status icons and 500 ms recheck as the other outgoing rows.
        if (message.getMsgStatus() < 1) {
            long timeDifference = Math.abs(System.currentTimeMillis() - message.getTime());
            if (timeDifference < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContext != null && isItemVisible(position) && items.get(position).getMsgStatus() < 1) {
                            updateStickerOutgoingView(items.get(position), holder, position);
                        }
                    }
                }, 500);
            } else {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    private static int countLines(String s) {
        // Splits on CRLF, CR or LF. "a\r\nb" gives 2; "a\n" gives 1 because split drops trailing
        // empty strings; "" gives 1.
        String arrstring[] = s.split("\r\n|\r|\n");
        return arrstring.length;
    }

    private void detectAdress(final TextView addressTextView, final ZangiMessage message) {

        final AsyncTask<Void, Void, Void> locactionAtdress = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // msgInfo holds "lat*lon"; for "12.5*-3.25" the parts before and after the
                // asterisk give 12.5 and -3.25.
                Geocoder gCoder = new Geocoder(mContext, Locale.getDefault());
                double lat = Double.parseDouble(message.getMsgInfo().substring(0, message.getMsgInfo().indexOf("*")));
                double lon = Double.parseDouble(message.getMsgInfo().substring(message.getMsgInfo().indexOf("*") + 1, message.getMsgInfo().length()));
                List<android.location.Address> addressess = null;
                try {
                    // The geocoder call runs on the main executor; a lookup failure leaves the
                    // list null and the text unchanged.
                    addressess = gCoder.getFromLocation(lat, lon, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final List<Address> finalAddresses = addressess;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalAddresses != null && finalAddresses.size() > 0) {
                            Address address = finalAddresses.get(0);
                            StringBuilder addressBuilder = new StringBuilder("");
                            String line = address.getAddressLine(0);
                            // Uses the first address line or the thoroughfare; when both are null
                            // the builder holds "null ", which is not shown.
                            addressBuilder.append(line == null ? address.getThoroughfare() : line).append(" ");
                            String addressText = addressBuilder.toString();
                            if (!addressText.equals("null ")) {
                                if (message.getMsgInfo().length() > 1) {
                                    addressTextView.setVisibility(View.VISIBLE);
                                    addressTextView.setText(addressText);
                                }
                            }
                        }
                    }
                });
                return null;
            }
        };

        locactionAtdress.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private void downloadMessage(ZangiMessage message, MediaHolder holder) {
        if (message.getMsgStatus() == -5 || !message.isValidFile()) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                // Video files larger than 20971520 (20 × 1024 × 1024) in auto-download mode 0 ask
                // first; all other cases hide reload and start the download.
                if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && (0 == RunoEngine.getInstance().getConfigurationService().getAutoDownloadMode()) && (message.getFileSize() > 20971520)) {
                    downloadLargeFile(R.string.large_file_texxt, R.string.titel_zangi, holder, message);
                } else {
                    holder.reloadButton.setVisibility(View.GONE);
                    RunoEngine.getInstance().getMessagingService().downloadFile(message);
                }
            } else {
                // Without a signaling connection only an error toast appears.
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadMessage(ZangiMessage message, MediaHolder holder) {
        // Only status -5 is uploaded again, and only while connected.
        if (message.getMsgStatus() == -5) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                RunoEngine.getInstance().getMessagingService().uploadMessageFile(message);
                holder.reloadButton.setVisibility(View.GONE);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadVoiceMessage(ZangiMessage message, ImageView playButton) {
        // Voice and file retries accept any status of -5 or below.
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                RunoEngine.getInstance().getMessagingService().uploadMessageFile(message);
                playButton.setImageResource(R.drawable.vois_msg_play);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadVoiceMessage(ZangiMessage message, ImageView playButton) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                RunoEngine.getInstance().getMessagingService().downloadFile(message);
                playButton.setImageResource(R.drawable.vois_msg_play);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void uploadFileMessage(ZangiMessage message, ImageView playButton, FileExtensionType extension) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                RunoEngine.getInstance().getMessagingService().uploadMessageFile(message);
                AnimationUtils.setFileIcon(playButton, extension);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    private void downloadFileMessage(ZangiMessage message, ImageView playButton, FileExtensionType extension) {
        if (message.getMsgStatus() <= -5) {
            if (RunoEngine.getInstance().getSignalingService().isConnected()) {
                RunoEngine.getInstance().getMessagingService().downloadFile(message);
                AnimationUtils.setFileIcon(playButton, extension);
            } else {
                ScreenFragment.showMessage(mActivity, R.string.not_connected_system_error);
            }
        }
    }

    /**
     * Menu ids are built in a fixed order: delete, forward, then resend if canResend, then info if
     * canShowInfo allows it. messageClickHandler receives that list. With no handler set, nothing
     * is shown.
     */
    public void showMenuDialogForSticker(String text, Context context, boolean canResend, ZangiMessage msg, BaseHolder cell, boolean isSticker) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        final View view = LayoutInflater.from(ZangiMainApplication.getContext()).inflate(R.layout.title_bar, null);
        TextView title = (TextView) view.findViewById(R.id.title_id);
        title.setText(text);
        builder.setCustomTitle(view);

        List<Integer> itemID = new ArrayList<>();
        // Both branches add delete then forward, so the message type does not change this list.
        if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
            itemID.add(R.string.delete);

            itemID.add(R.string.forward_title);

        } else {
            itemID.add(R.string.delete);
            itemID.add(R.string.forward_title);

        }

        if (isSticker) {
            itemID.add(R.string.resend_title);
        }
        if (canShowInfo(msg, zangiChat.isGroup())) {
            itemID.add(R.string.msg_status_info);
        }

        if (null != messageClickHandler)
            messageClickHandler.onMessageLongClick(itemID, msg);
    }

    private void forwardMessage(ZangiMessage msg) {
        Intent intent = new Intent();
        // The whole message object goes into the intent for ForwardScreen.
        intent.putExtra(AppConfig.forwardMessageObject, msg);
        intent.putExtra(AppConfig.forwardMessageTitle, R.string.forward_title);
        mScreenService.showFragmentWithIntent(ForwardScreen.class, intent, null, false);
    }

    private void forwardMessages(ArrayList<String> forwardMessages) {
        Intent intent = new Intent();
        // Several messages are forwarded by id list.
        intent.putStringArrayListExtra(AppConfig.forwardMessageObjectIdsList, forwardMessages);
        intent.putExtra(AppConfig.forwardMessageTitle, R.string.forward_title);
        mScreenService.showFragmentWithIntent(ForwardScreen.class, intent, null, false);
    }

    private void showDownloadStickerScreen(ZangiMessage msg) {
        Context context = ZangiMainApplication.getContext();
        String stickerInfo = msg.getMsgInfo();
        // The sticker group id is the part before the first underscore; "2003_7" stores 2003 under
        // stickersGroupId before the market opens.
        int id = Integer.valueOf(stickerInfo.split("_")[0]);
        RunoEngine.getInstance().getConfigurationService().putInt(AppConfig.stickersGroupId, id);
        Intent intent = new Intent(context, StickerMarketActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void deleteMessage(final ZangiMessage message) {
        if (message.isFileMessage()) {
        }
        int position = items.indexOf(message);
        synchronized (items) {
            // When the removed message carried a date header, the next message takes it over.
            // Example: deleting the first message of a day passes the header to the one after it.
            if (items.size() >= 2 && message.isShowDate() && position < items.size() - 1) {
                items.get(position + 1).setShowDate(true);
            }
            items.remove(message);
            setItemsAvatarsVisibility();
            notifyDataSetChanged();
        }
        // The visible child is hidden and removed from layout at once, ahead of the next layout
        // pass.
        View visibleChild = listFragment.getListView().getChildAt(position - listFragment.getListView().getFirstVisiblePosition());
        if (visibleChild != null) {
            visibleChild.setVisibility(View.GONE);
            listFragment.getListView().removeViewInLayout(visibleChild);
        }
        if (position < items.size() && position > -1) {
            // The item now at the removed index is rebound with its current flags.
            updateItem(items.get(position));
        }

        // The deletion is persisted after the list change.
        RunoEngine.getInstance().getConversationManager().deleteMessage(message.getMsgId());
        Conversation conversation = RunoEngine.getInstance().getConversationManager().getConversationByJid(message.getChat());
        // A conversation left without messages after the removal is deleted. For a group chat, the
        // screen is also closed.
        if (conversation != null && conversation.getLastMessage().getId() == 0) {
            RunoEngine.getInstance().getConversationManager().deleteConversation(conversation);
            if (conversation.isGroup()) {
                mActivity.finish();
            }

        }

        int indexOfUnreadMessage = items.indexOf(unreadMsg);
        // When the separator ends up at the last visible row it is removed.
        if (indexOfUnreadMessage == listFragment.getListView().getLastVisiblePosition()) {
            removeUnreadInfoMessage();
        }

        ///send Broadcast to badge
        if (conversation != null) {
            // A broadcast tells the conversation list to refresh the badge for this chat.
            Intent intent = new Intent("com.zalrebex.runo.ScreenTabSms.badge");
            intent.putExtra("com.zalrebex.runo.c_jid", conversation.getJid());
            mActivity.sendBroadcast(intent);
        }
    }

    private void menuDialogForTextMessage(String text, Context context, final ZangiMessage msg) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        LayoutInflater.from(ZangiMainApplication.getContext());
        String ms = DateUtils.prepareHtml(text);
        builder.setCancelable(true);
        builder.setTitle(ms == null ? StringUtils.getEmptyString() : Html.fromHtml(ms, new HtmlImageGetter(res, false), null));
        List<Integer> itemID = new ArrayList<>();
        // For non-system messages the order is copy, info when allowed, delete, edit for outgoing
        // messages still deletable by time, then forward; system messages get copy and delete.
        if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
            itemID.add(R.string.copy_title_message);
            if (canShowInfo(msg, zangiChat.isGroup())) {
                itemID.add(R.string.msg_status_info);
            }
            itemID.add(R.string.delete);

            if (!msg.isIncoming() && canDeleteEverywhere(msg)) {
                itemID.add(R.string.edit);
            }

            itemID.add(R.string.forward_title);

        } else {
            itemID.add(R.string.copy_title_message);
            itemID.add(R.string.delete);
        }

        CharSequence[] cs = new CharSequence[itemID.size()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = context.getResources().getString(itemID.get(i));
        }

        if (null != messageClickHandler)
            messageClickHandler.onMessageLongClick(itemID, msg);
    }

    public void showGroupMessageInfo(ZangiMessage message) {
        showGroupMsgInfoScreen(message);
    }

    public void copyToClipboard(ZangiMessage message) {
        String text = message.getMsg();
        ActivityHelper.copyToClipboard(mActivity, "conversation_text", text);
    }

    public void deleteSelectedMessage(ZangiMessage message) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        messages.add(message);

        // Own messages still deletable by time in a chat that is not a broadcast get the
        // two-option dialog; others are deleted locally.
        if (message.getFrom().equals(ContactNameFormatter.getLocalNumber())
                && canDeleteEverywhere(messages) && !zangiChat.isBroadcast()) {
            showSuggestionDeleteMessage(messages);
        } else {
            deleteMessage(message);
        }
    }

    public void editSelectedMessage(ZangiMessage message) {
        editMessage(message);
    }

    public void forwardSelectedMessage(ZangiMessage message) {
        // The message's spanned HTML is cleared before it is put in the forward intent.
        message.setmSpannedHtml(null);
        forwardMessage(message);
    }

    private boolean isShowGroup(int position, String group)
    {
        boolean result = false;
        // The first item always shows its header.
        if(position == 0)
        {
            result = true;
        }
        else
        {
            ZangiMessage item = items.get(position - 1);
            // A message right after the separator shows no header.
            if (item.getMsgType().equals(ZangiMessage.MessageType.UNREAD_INFO)) {
                result = false;
            } else {
                if (items.size() > position - 1) {
                    // Otherwise the header shows when the previous item's group label differs from
                    // this one.
                    String prevgroup = getConversationGroup(item);
                    if(!prevgroup.equals(group))
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void onMapClickHandler(String coordinates) {
        try {
            // Coordinates split on a literal asterisk; a malformed string is caught and only
            // logged.
            String[] array = coordinates.split("\\*");
            float latitude = Float.parseFloat(array[0]);
            float longitude = Float.parseFloat(array[1]);
            Intent intent = new Intent(mContext, ScreenMap.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    private void onPictureClickHandler(String jid,String messagId) {
        Intent intent = new Intent(mContext, ApplicationGalleryBrowser.class);
        // The gallery opens at this message within its conversation.
        intent.putExtra("message_jid",jid);
        intent.putExtra("message_id",messagId);
        mContext.startActivity(intent);
    }

    private String getConversationGroup(ZangiMessage message) {
        // The label returned serves both as header text and as the key that decides header
        // changes.
        return TimeFormatter.format(message.getTime());
    }

    public void setZangiChat(Conversation zangiChat, int count) {
        this.zangiChat = zangiChat;
        // The count waits in unreadMessagesCount until setItems uses it.
        unreadMessagesCount = count;
    }

    public void updateVideoCompressionItem(String messageId, MessagingService.MediaConvertState state, int progress) {
        synchronized (items) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getMsgId().equals(messageId)) {

                    ZangiMessage message = getItem(i);
                    Logger.debug(TAG, "VIDEO CONVERT   msgId = "+ messageId +"  State = "+ state.toString() +"  Progress = "+ String.valueOf(progress ));
                    // Only visible rows are updated; a row that is not a VideoOutgoingHolder
                    // throws on the cast and is only logged.
                    View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                    if (v != null) {
                        try {
                            VideoOutgoingHolder holder = (VideoOutgoingHolder) v.getTag();
                            if (holder != null) {
                                switch (state) {
                                    case COMPRESSING:
                                        setMediaProgress(message, holder, progress);
                                        holder.sizeText.setText(R.string.video_message_compression_status);
                                        break;
                                    case COMPRESSED:
                                        hideMediaProgress(message, holder);
                                        break;
                                    case COMPRESS_FAILED:
                                        failedMedia(message, holder);
                                        // A failed compression shows the failed state and then
                                        // deletes the message.
                                        deleteMessage(items.get(i));
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.debug(TAG,e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public int replaceMessage(String zangiMessageMsgId, ZangiMessage msg) {
        if (msg != null) {

            synchronized (items) {
                Logger.debug(TAG, "!!!!!Replace message which="+ zangiMessageMsgId+ " with "+msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(zangiMessageMsgId)) {
                        // Replacement redraws when the row is visible and the old message is not a
                        // thumbnail type, or is an incoming thumbnail.
                        boolean isVideo = !items.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE) && !items.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_VIDEO);
                        if(!isVideo) {
                            isVideo = items.get(i).isIncoming();
                        }
                        items.set(i, msg);
                        try {
                            View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                            if (v != null && isVideo) {
                                notifyDataSetChanged();
                            }
                            if (mMenu4Chat != null &&  mMenu4Chat.getSelectedMessages() != null &&  !mMenu4Chat.getSelectedMessages().isEmpty()) {
                                for (int k = mMenu4Chat.getSelectedMessages().size() - 1; k >= 0; k--) {
                                    // Selected entries are matched on zangiMessageMsgId, the id of
                                    // the message replaced. Only the first match from the end is
                                    // replaced.
                                    if (mMenu4Chat.getSelectedMessages().get(k).getMsgId().equals(zangiMessageMsgId)) {
                                        mMenu4Chat.getSelectedMessages().set(k, msg);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            notifyDataSetChanged();
                            Logger.error(TAG, "Can't Replace item ="+ msg.toJson(), e);
                        }
                        // firstInGroup is recomputed for the whole list; the new message's date
                        // flag is not copied from the old one here.
                        setItemsAvatarsVisibility();
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public int updateItem(ZangiMessage msg) {
        if (msg != null) {
            synchronized (items) {
                Logger.debug(TAG, "!!!!!Update message msg.getMsgId="+ msg.getMsgId());
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getMsgId().equals(msg.getMsgId())) {
                        // The date and first-in-group flags are copied from the old entry so the
                        // row keeps its header and avatar.
                        msg.setShowDate(items.get(i).isShowDate());
                        msg.setFirstInGroup(items.get(i).isFirstInGroup());
                        items.set(i, msg);
                        try {
                            View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                            if (v != null) {
                                // Visible rows are rebound by their 100-based type; voice and file
                                // rows rerun fill as well so progress views reset.
                                switch (msg.getMsgStrictType(false)) {
                                case 100:
                                    updateTextIncomingView(msg, (TextIncomingHolder)v.getTag(), i);
                                    break;
                                case 101:
                                    updateTextOutgoingView(msg, (TextOutgoingHolder)v.getTag(), i);
                                    break;
                                case 102:
                                    updateImageIncomingView(msg, (ImageIncomingHolder)v.getTag(), i);
                                    break;
                                case 103:
                                case 128:
                                    updateImageOutgoingView(msg, (ImageOutgoingHolder)v.getTag(), i);
                                    break;
                                case 104:
                                    updateVideoIncomingView(msg, (VideoIncomingHolder)v.getTag(), i);
                                    break;
                                case 105:
                                case 130:
                                    updateVideoOutgoingView(msg, (VideoOutgoingHolder)v.getTag(), i);
                                    break;
                                case 106:
                                    updateLocationIncomingView(msg, (LocationIncomingHolder)v.getTag(), i);
                                    break;
                                case 107:
                                    updateLocationOutgoingView(msg, (SystemMessageHolder)v.getTag(), i);
                                    break;
                                case 108:
                                    fillVoiceIncomingView(msg, (VoiceIncomingHolder)v.getTag(), i);
                                    updateVoiceIncomingView(msg, (VoiceIncomingHolder)v.getTag(), i);
                                    break;
                                case 109:
                                    fillVoiceOutgoingView(msg, (VoiceOutgoingHolder)v.getTag(), i);
                                    updateVoiceOutgoingView(msg, (VoiceOutgoingHolder)v.getTag(), i);
                                    break;
                                case 110:
                                    updateStickerIncomingView(msg, (StickerIncomingHolder)v.getTag(), i);
                                    break;
                                case 111:
                                    updateStickerOutgoingView(msg, (StickerOutgoingHolder)v.getTag(), i);
                                    break;
                                case 112:
                                    fillFileIncomingView(msg, (AudioIncomingHolder)v.getTag(), i);
                                    updateFileIncomingView(msg, (AudioIncomingHolder)v.getTag(), i);
                                    break;
                                case 113:
                                    fillFileOutgoingView(msg, (FileOutgoingHolder)v.getTag(), i);
                                    updateFileOutgoingView(msg, (FileOutgoingHolder)v.getTag(), i);
                                    break;
                                default:
                                    break;
                                }
                            }
                            if (mMenu4Chat != null &&  mMenu4Chat.getSelectedMessages() != null &&  !mMenu4Chat.getSelectedMessages().isEmpty()) {
                                for (int k = mMenu4Chat.getSelectedMessages().size() - 1; k >= 0; k--) {
                                    if (mMenu4Chat.getSelectedMessages().get(k).getMsgId().equals(msg.getMsgId())) {
                                        mMenu4Chat.getSelectedMessages().set(k, msg);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A cast mismatch or other error falls back to a full redraw.
                            notifyDataSetChanged();
                            Logger.error(TAG, "Can't update item ="+ msg.toJson(), e);
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public void updatePlayItems() {
        synchronized (items) {
            Logger.debug(TAG, "!!!!!Update all voiceMessages");
            for (int i = items.size() - 1; i >= 0; i--) {
                // Only voice and file messages are refreshed, so their play icons follow playback
                // state.
                if (items.get(i).getMsgType().equals(ZangiMessage.MessageType.VOICE) || items.get(i).getMsgType().equals(ZangiMessage.MessageType.FILE)) {
                    try {
                        View v = listFragment.getListView().getChildAt(i - listFragment.getListView().getFirstVisiblePosition());
                        if (v != null) {
                            switch (items.get(i).getMsgStrictType(false)) {
                            case 108:
                                updateVoiceIncomingView(items.get(i), (VoiceIncomingHolder)v.getTag(), i);
                                break;
                            case 109:
                                updateVoiceOutgoingView(items.get(i), (VoiceOutgoingHolder)v.getTag(), i);
                                break;
                            case 112:
                                updateFileIncomingView(items.get(i), (AudioIncomingHolder)v.getTag(), i);
                                break;
                            case 113:
                                updateFileOutgoingView(items.get(i), (FileOutgoingHolder)v.getTag(), i);
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks before downloading a large file. Confirming hides the holder's reload button and starts
     * the download; "later" passes a null listener and does nothing.
     */
    private void downloadLargeFile(int messageResId, int titleResId, final MediaHolder holder, final ZangiMessage message) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming hides reload and starts the download.
                holder.reloadButton.setVisibility(View.GONE);
                RunoEngine.getInstance().getMessagingService().downloadFile(message);
            }
        };
        DialogUtils.showAlert(mContext, titleResId, messageResId, R.string.later_txt,
                R.string.download_button_txt, null, onClickListener, true);
    }

    private void linkClickFunctional(final String url) {
        // http links open in a browser task; tel links need more than 12 characters and a valid
        // normalized number.
        if (url.startsWith("http")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (url.startsWith("tel:") && url.length() > 12) {
            // Example: "tel:+123456789" becomes "+123456789" before normalization with the country
            // code.
            String formated = url.substring(url.indexOf(":") + 1, url.length());
            String validnumber = ContactNameFormatter.normalizeNumber(formated, ContactNameFormatter.getCountryCode(), false);
            Logger.debug(TAG, "valid number=" + validnumber);
            if (validnumber != null) {
                ActivityHelper.dialNumber(validnumber, mActivity);
            } else {
                Toast.makeText(mContext, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (AppConfig.freeMinutesEnabled && url.startsWith("minutes")) {
            ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragment(FreeMinutesFragment.class);
        }
    }

    public ConversationFragment getScreenChat() {
        return screenChat;
    }

    public void setScreenChat(ConversationFragment screenChat) {
        this.screenChat = screenChat;
    }

    private void editMessage(ZangiMessage message) {
        // Edit mode and the message id are set on the screen before the input is filled.
        screenChat.setEditMode(true);

        EditText editText = screenChat.messageInput;
        screenChat.setEditMessageId(message.getMsgId());
        String text = message.getMsg();
        SpannableStringBuilder str = new SpannableStringBuilder();
        // With markup applied the input gets spans; otherwise plain text with the cursor at the
        // end.
        boolean applied = DateUtils.applyMarkup(text, str, mContext.getResources());

        if (applied) {
            DimenUtils.setSpannedText(editText, str, null, TextView.BufferType.SPANNABLE);
        } else {
            editText.setText(text);
            editText.setSelection(text.length());
        }

        screenChat.hideBottomPanels();
        // Bottom panels are hidden before the keyboard is toggled.
        screenChat.toggleKeyboard();
    }

    public void finishEdit() {
        if (!mScreenChat.isInVideoCall()) {
            // Clears the selection outside video calls.
            mMenu4Chat.clearSelection();
        }
    }


    private void showSuggestionDeleteMessage(final List<ZangiMessage> messages) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(mContext);
        LayoutInflater inflater = LayoutInflater.from(ZangiMainApplication.getContext());
        View titleView = inflater.inflate(R.layout.title_bar, null);
        final TextView title = (TextView) titleView.findViewById(R.id.title_id);
        title.setText(R.string.delete);
        builder.setCancelable(true);
        builder.setCustomTitle(titleView);
        builder.setItems(new CharSequence[]
                {
                        mContext.getResources().getString(R.string.delete_for_me),
                        mContext.getResources().getString(R.string.delete_message_everywhere)
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 deletes locally and clears the selection; option 1 asks for
                // confirmation first.
                switch (which) {
                    case 0:

                        for (ZangiMessage message : messages) {
                            deleteMessage(message);
                        }
                        if (!mScreenChat.isInVideoCall()) {
                            mMenu4Chat.clearSelection();
                        }
                        break;
                    case 1:
                        deleteEverywhere(messages);
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    private void deleteEverywhere(final List<ZangiMessage> messages) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(mContext.getResources().getString(R.string.delete_message_everywhere));
        alertDialog.setMessage(mContext.getResources().getString(R.string.delete_every_where_message));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                if (!mScreenChat.isInVideoCall()) {
                    mMenu4Chat.clearSelection();
                }
                notifyDataSetChanged();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // Confirming sends the messages to the messaging service for deletion on all
                // sides.
                RunoEngine.getInstance().getMessagingService().deleteMessages(messages);
                if (!mScreenChat.isInVideoCall()) {
                    mMenu4Chat.clearSelection();
                }
            }
        });
        alertDialog.show();
    }

    private boolean canDeleteEverywhere(ZangiMessage message) {
        return TimeFormatter.isDeletable(message.getTime());
    }


    private boolean canDeleteEverywhere(List<ZangiMessage> messages) {
        // An empty list gives true; one message failing TimeFormatter.isDeletable gives false.
        boolean result = false;
        for (int i = 0; i < messages.size(); i++) {
            if (!canDeleteEverywhere(messages.get(i))) {
                return result;
            }
        }
        result = true;
        return result;
    }

    private void setBubbleMargin(View view, int topMargin) {
        // Applied only above JELLY_BEAN; margins are replaced, so left, right and bottom become 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Only RelativeLayout and LinearLayout params are changed; other parent types are left
            // as they are.
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams bubbleLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                bubbleLayoutParams.setMargins(0, topMargin, 0, 0);
                view.setLayoutParams(bubbleLayoutParams);
            } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                bubbleLayoutParams.setMargins(0, topMargin, 0, 0);
                view.setLayoutParams(bubbleLayoutParams);
            }
        }
    }

    protected StickerService getZangiStickerService() {
        return RunoEngine.getInstance().getStickerService();
    }

    protected static RecordService getRecordService() {
        return ((RunoEngine) RunoEngine.getInstance()).getRecordService();
    }

    public String getMyFullName() {
        return myFullName;
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    private void setGroupChatContactName(final TextView nameView, TextView timeText,
                                         ZangiMessage message) {
        // Names show only in groups, and only on the first message of a run.
        if (!zangiChat.isGroup()) {
            nameView.setVisibility(View.GONE);
        } else if(!message.isFirstInGroup()){
            nameView.setVisibility(View.GONE);
        } else {
            final String key = ContactNameFormatter.formatNumber(message.getFrom());
                nameView.setVisibility(View.VISIBLE);
            // Worked example: 777 * 72 / 100 = 559, minus a 36px date size and 168 extra, gives a
            // maximum name width of 355.
            nameView.setMaxWidth(maxBubbleWidth * 72/100 - date_text_size - additional_dimensions);
            if (contactNamesHM.containsKey(key)) {
                nameView.setText(contactNamesHM.get(key).name);
                nameView.setTextColor(contactNamesHM.get(key).color);
            } else {
                // The number is shown at once in the default color while the name lookup runs on a
                // new thread.
                nameView.setText(key);
                nameView.setTextColor(nameView.getResources().getColor(R.color.conversation_group_contact_name_default_color));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String name = null;
                        int contactColor = 0;

                        final String zangiNumber = key;
                        final ZangiContact contact = RunoEngine.getInstance()
                                .getContactService().getContactByNumber(zangiNumber);
                        // A saved contact gives its name and color; a profile with first and last
                        // names, or only a first name, gives the name with the current text color.
                        if (contact != null) {
                            ContactColorResolver colorResolver = new ContactColorResolver(nameView.getContext(), false);
                            contactColor = colorResolver.getContactColor(contact.getExtId());

                            name = contact.getName();
                            ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                    new ColoredName(contactColor, contact.getName()));
                        } else {
                            Profile profile = RunoEngine.getInstance()
                                    .getProfileService().getProfile(zangiNumber);
                            if (profile != null) {
                                if (!StringUtils.isNullOrEmpty(profile.getFirstName()) && !StringUtils.isNullOrEmpty(profile.getLastName())) {
                                    name = profile.getFirstName() + " " + profile
                                            .getLastName();
                                    ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                            new ColoredName(nameView.getCurrentTextColor(), name));
                                } else if (!StringUtils.isNullOrEmpty(profile.getFirstName())) {
                                    name = profile.getFirstName();
                                    ConversationAdapter.this.contactNamesHM.put(zangiNumber,
                                            new ColoredName(nameView.getCurrentTextColor(), name));
                                }
                            }
                        }

                        // No name found, or a view no longer attached, ends the lookup without
                        // touching the row.
                        if (name == null || nameView.getHandler() == null) {
                            return;
                        }

                        final TextView acquireNameView = nameView;

                        final String nameToShow = name;
                        final int colorToShow = contactColor;
                        acquireNameView.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A row recycled for another sender meanwhile no longer shows
                                // this number and keeps what its own bind set.
                                if (!key.equals(acquireNameView.getText().toString())) {
                                    return;
                                }
                                acquireNameView.setText(nameToShow);
                                // A color of 0, as for profile names, leaves the text color
                                // unchanged.
                                if (colorToShow != 0) {
                                    acquireNameView.setTextColor(colorToShow);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    public boolean isUnreadMessage() {
        return isUnreadMessage;
    }

    public void removeUnreadInfoMessage() {
        synchronized (items) {
            // The separator is removed, then date headers and avatar flags are recomputed, since
            // both depend on neighbors.
            items.remove(unreadMsg);
        }
        setDateVisibility(items);
        setItemsAvatarsVisibility();
        unreaditems.clear();
        mInfoMessageViewGroup.setVisibility(View.GONE);
        isUnreadMessage = false;
        unreadMessagesCount = 0;
        notifyDataSetChanged();
    }

    public void onDestroy() {
        // Only the latest batch task is cancelled.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }

    private static void prepareMediaAnimation(Context context, ZangiMessage item, MediaHolder holder) {
        // The progress bar starts at 5 so it shows from the beginning; reload hides and cancel
        // shows.
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.reloadButton.getVisibility() != View.GONE) {
            holder.reloadButton.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (item.isVideoMessage()) {
            if (holder.playButton.getVisibility() != View.GONE) {
                holder.playButton.setVisibility(View.GONE);
            }
        }
        if (item.isIncoming()) {
            // The size text reads download or upload followed by the formatted file size.
            holder.sizeText.setText(context.getString(R.string.download_txt) + " (" + FormatUtils.formatFileSize(item.getFileSize()) + ")");
        } else {
            holder.sizeText.setText(context.getString(R.string.upload_txt) + " (" + FormatUtils.formatFileSize(item.getFileSize()) + ")");
        }
        holder.progressBar.setProgress(5.0f);
    }

    private static void setMediaProgress(ZangiMessage item, MediaHolder holder, long progress) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.reloadButton.getVisibility() != View.GONE) {
            holder.reloadButton.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (item.isVideoMessage()) {
            if (holder.playButton.getVisibility() != View.GONE) {
                holder.playButton.setVisibility(View.GONE);
            }
        }
        // Example: progress 3 shows 5, progress 42 shows 42.
        if (progress > 5) {
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setProgress(5.0f);
        }
    }

    private static void finishMediaProgress(final ZangiMessage item, final MediaHolder holder) {
        holder.reloadButton.setVisibility(View.GONE);
        // A listener is added only when none is attached, so repeated completions do not stack
        // listeners.
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100.0f);
            holder.progressBar.addListener(new CircularProgressListener() {
                @Override
                public void onAnimationEnd(float percent) {
                    super.onAnimationEnd(percent);
                    // At the end of the animation the listener removes itself, hides the bar and
                    // cancel, and rebinds the thumbnail.
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.sizeText.setText("");
                    if (item.isVideoMessage()) {
                        holder.playButton.setVisibility(View.VISIBLE);
                    }
                    if(item.isVideoMessage() || item.isImageMessage()) {
                        holder.bindMessage(item);
                    }
                }
            });
        }
    }

    private static void hideMediaProgress(ZangiMessage item, MediaHolder holder) {
        holder.reloadButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.progressBar.setProgress(0.0f);
        if (item.isVideoMessage()) {
            holder.playButton.setVisibility(View.VISIBLE);
        }
        // Incoming thumbnail messages show the preview label; others clear the size text.
        if (item.isIncoming() && item.isThumbnailMessage()) {
            if (item.isVideoMessage()) {
                holder.sizeText.setText(R.string.video_prev);
            } else {
                holder.sizeText.setText(R.string.photo_prev);
            }
        } else {
            holder.sizeText.setText("");
        }
    }

    private static void failedMedia(ZangiMessage item, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.reloadButton.setVisibility(View.VISIBLE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (item.isVideoMessage()) {
            holder.playButton.setVisibility(View.GONE);
        }
        // Outgoing failures read media_failed; incoming ones show the preview label.
        if (!item.isIncoming()) {
            holder.sizeText.setText(R.string.media_failed);
        } else {
            if (item.isVideoMessage()) {
                holder.sizeText.setText(R.string.video_prev);
            } else {
                holder.sizeText.setText(R.string.photo_prev);
            }
        }
    }

    private static TransferCallback createAwsCallback(final ZangiMessage item, final MediaHolder holder) {
        return new TransferCallback() {
            @Override
            public void onTransferCreated(int type) {
                Logger.debug("NEW_ANIM", "prepareMediaAnimation TR");
            }

            @Override
            public void onTransferProgress(int type, long progress) {
                // Each callback acts only when the holder still shows this message.
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.debug("NEW_ANIM", "setMediaProgress TR");

                    setMediaProgress(item, holder, progress);
                }
            }

            @Override
            public void onTransferComplete(int type, String mediaUrl) {
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.debug("NEW_ANIM", "finishMediaProgress TR");

                    finishMediaProgress(item, holder);
                }
            }

            @Override
            public void onTransferFailed(int type) {
                if (item.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                    Logger.debug("NEW_ANIM", "failedMedia TR");

                    failedMedia(item, holder);
                }
            }

            @Override
            public void onLowMemory(int type) {

            }

            @Override
            public void onTransferError(int type, Object url) {

            }

            @Override
            public void onTransferAborted() {

            }
        };
    }

    /**
     * ListView children cover only the visible rows. Position 12 with the first visible at 10 maps
     * to child 2, and rows off screen give null; so does every row once the list is gone.
     */
    boolean isItemVisible(int position) {
        // Also false when the list view is gone.
        return listFragment.getListView() != null && listFragment.getListView().getChildAt(position- listFragment.getListView().getFirstVisiblePosition()) != null;
    }

    private void findSearchedContactsInAdapter(BaseHolder holder, ZangiMessage message) {
        // Rows from the searched sender stay at full alpha; others are dimmed to 0.4.
        if(isContactFromQueryString(message)) {
            holder.setAlpha(1.0f);
        }else {
            holder.setAlpha(0.4f);
        }
    }

    private boolean isContactFromQueryString(ZangiMessage message) {
        // Exact string match of the sender against the key.
        return message.getFrom().equals(searchKey);
    }

    public class BaseHolder {
        /**
         * Set on each bind by the get methods; setAlpha and the selection listeners use it.
         */
        public View rootView;
        public LinearLayout groupLayout;
        public TextView groupText;
        private String messageId;
        private TransferCallback transferCallback;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return messageId;
        }

        void setTransferCallback(TransferCallback transferCallback) {
            this.transferCallback = transferCallback;
        }

        TransferCallback getTransferCallback() {
            return transferCallback;
        }

        public void setAlpha(float alpha) {
            // Alpha applies to the whole row.
            rootView.setAlpha(alpha);
        }
    }

    public class MediaHolder extends BaseHolder {
        public ImageView playButton;
        public TextView sizeText;
        public ImageView reloadButton;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;

        /**
         * Default does nothing; media holders with thumbnails override it.
         */
        public void bindMessage(ZangiMessage msg) {
        }
    }

    public class EmptyHolder extends BaseHolder {
    }

    public class GroupHeaderHolder {
        public TextView subtitleText;
        public LinearLayout groupLayout;
        public TextView dateText;
    }

    public class TextIncomingHolder extends BaseHolder {
        public ImageView avatar;
        public TextView messageText;
        public TextView linkDescription;
        public TextView contactName;
        public TextView dateText;
        public ImageView linkImage;
        public LinearLayout container;
        public RelativeLayout bubble;
    }

    public class ContactHolder extends TextIncomingHolder {
        public View contentView;
    }

    public class TextOutgoingHolder extends BaseHolder {
        public TextView messageText;
        public TextView dateText;
        public TextView linkDescription;
        public LinearLayout bubbleLayout;
        public RelativeLayout cloudLayout;
        public ImageView linkImage;
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView dateText;
        public TextView captionText;
        public ImageView thumbnail;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage msg) {
            // Thumbnail messages load by their related id; others by their own id.
            if (msg.isThumbnailMessage()) {
                thumbnailLoader.load(msg.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(msg.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public ImageView thumbnailView;
        public TextView dateText;
        public TextView captionText;
        public RelativeLayout messageLayout;
        public LinearLayout bubbleLayout;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VideoIncomingHolder extends MediaHolder {
        public RelativeLayout messageLayout;
        public RelativeLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView nameText;
        public TextView descriptionText;
        public TextView dateText;
        public TextView durationText;
        public ImageView avatar;

        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }

    public class VideoOutgoingHolder extends MediaHolder {

        public LinearLayout cloudFileLayout;

        public TextView nameText;

        public TextView dateText;

        public ImageView thumbnailView;

        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VoiceIncomingHolder extends MediaHolder {

        public LinearLayout container;
        public ImageView avatar;
        public TextView contactName;
        public RelativeLayout cloudLayout;
        public TextView durationText;
        public TextView dateText;

        public ImageView voicePlayButton;
        public SeekBar seekBar;
        public ProgressBar fileProgressBar;
    }

    public class VoiceOutgoingHolder extends MediaHolder {
        public LinearLayout cloudLayout;
        public SeekBar seekBar;
        public ImageView voicePlayButton;
        public ProgressBar fileProgressBar;

        public RelativeLayout bubbleLayout;
        public TextView dateText;
        public TextView durationText;
    }

    public class AudioIncomingHolder extends MediaHolder {
        public ImageView audioPlayButton;
        public ProgressBar fileProgressBar;
        public ImageView fileStatusImage;
        public SeekBar seekBar;
        public TextView fileSizeText;
        public TextView fileTypeText;
        public TextView fileNameText;
        public RelativeLayout cloudLayout;
        public ImageView avatar;
        public TextView nameText;
        public TextView dateText;
        public LinearLayout bubbleLayout;
    }

    public class FileOutgoingHolder extends MediaHolder {
        public LinearLayout bubbleLayout;
        public TextView dateText;
        public TextView fileTypeText;
        public TextView fileSizeText;
        public ImageView fileStatusImage;
        public ImageView audioPlayButton;
        public ProgressBar fileProgressBar;
        public SeekBar seekBar;
        public TextView fileNameText;
    }

    public class LocationIncomingHolder extends BaseHolder {
        public ImageView mapImage;
        public ImageView pinIcon;
        public TextView dateText;
        public TextView descriptionText;
        public TextView addressText;
        public RelativeLayout infoContainer;
        public RelativeLayout cloudLayout;
    }

    public class SystemMessageHolder extends BaseHolder {
        public TextView dateText;
        public TextView descriptionText;
        public ImageView iconView;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
    }

    public class StickerIncomingHolder extends MediaHolder {
        public ImageView avatar;
        public TextView dateText;
        public ImageView stickerImage;
        public TextView contactName;
        public ProgressBar downloadProgressBar;
    }


    public class StickerOutgoingHolder extends BaseHolder {
        public ImageView avatarView;
        public TextView dateText;
    }

    public class InfoHolder {
        public TextView titleText;
        public LinearLayout contentLayout;
        public TextView infoText;
    }

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    public class ColoredName {
        public int color;
        public String name;

        public ColoredName(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }

    private class ConversationMenu {
        private ImageView closeMenu;
        private TextView countOfSelectedTv;
        private ImageView copyButton;
        private ImageView statusInfoButton;
        private ImageView forwardButton;
        private ImageView clearButton;
        private View rootView;
        private List<Integer> list;
        /**
         * Shared by reference: getSelectedMessages returns this list, forward sorts it in place
         * and replaceMessage and updateItem set its entries.
         */
        private List<ZangiMessage> selectedMessages = new ArrayList<>();

        public ConversationMenu(View rootView) {
            this.rootView = rootView;
            findViewsFromRoot(rootView);
            this.rootView.setClickable(true);
        }

        private void findViewsFromRoot(View view) {
            closeMenu = (ImageView) view.findViewById(R.id.close_menu);
            countOfSelectedTv = (TextView) view.findViewById(R.id.count_of_selected_tv);
            copyButton = (ImageView) view.findViewById(R.id.copy_message);
            statusInfoButton = (ImageView) view.findViewById(R.id.msg_status_info);
            forwardButton = (ImageView) view.findViewById(R.id.forward_message);
            clearButton = (ImageView) view.findViewById(R.id.clear_message);

            list = new ArrayList<>();
        }

        public void setMenuVisibility(int visibility) {
            rootView.setVisibility(visibility);
       }

        public void setCountText(String text) {
           countOfSelectedTv.setText(text);
       }

        public void addMenuType(Integer type) {
            // Type ordinals are kept with duplicates, one per selected message.
            list.add(type);
            updateCopyVisibility();
        }

        public void removeMenuType(Integer type) {
           // An Integer argument calls remove(Object), so one matching entry is removed, not the
           // entry at that index.
           list.remove(type);
           updateCopyVisibility();
       }

        boolean hasIncoming(List<ZangiMessage> messages) {
            for (ZangiMessage msg : messages) {
                if (msg.isIncoming()) return true;
            }
            return false;
        }

        // Copying is only offered when none of the selected message types is in this set
        private void updateCopyVisibility() {
            if (list.contains(3)
                || list.contains(1)
                || list.contains(2)
                || list.contains(5)
                || list.contains(6)
                || list.contains(4)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        public List<ZangiMessage> getSelectedMessages() {
            return selectedMessages;
        }

        public void clearSelection() {
            selectedMessages.clear();
            list.clear();
            setMenuVisibility(View.GONE);
        }

        public void setCloseListener(View.OnClickListener listener) {
            closeMenu.setOnClickListener(listener);
        }

        public void setCopyListener(View.OnClickListener listener) {
            copyButton.setOnClickListener(listener);
        }

        public void setStatusInfoListener(View.OnClickListener listener) {
            statusInfoButton.setOnClickListener(listener);
        }

        public void setForwardListener(View.OnClickListener listener) {
            forwardButton.setOnClickListener(listener);
        }

        public void setClearListener(View.OnClickListener listener) {
            clearButton.setOnClickListener(listener);
        }

        public void removeMessage(ZangiMessage message) {
            selectedMessages.remove(message);
            removeMenuType(message.getMsgTypeOrdinal());
            int count = selectedMessages.size();
            updateCount(count);
            updateStatusInfo(selectedMessages, zangiChat.isGroup(), count);
        }

        public void addMessage(ZangiMessage message) {
            selectedMessages.add(message);
            addMenuType(message.getMsgTypeOrdinal());
            int count = selectedMessages.size();
            updateCount(count);
            updateStatusInfo(selectedMessages, zangiChat.isGroup(), count);
        }

        private void updateCount(int count) {
            // A count of zero hides the menu.
            if (count > 0) setMenuVisibility(View.VISIBLE);
            else setMenuVisibility(View.GONE);
            setCountText("" + count);
        }

        private void updateStatusInfo(List<ZangiMessage> msgs, boolean isGroup, int count) {
            // The status info button is shown only when canShowInfo allows it.
            int infoBtnVisibility = canShowInfo(msgs, isGroup) ? View.VISIBLE : View.GONE;
            if (statusInfoButton.getVisibility() != infoBtnVisibility)
                statusInfoButton.setVisibility(infoBtnVisibility);
        }
    }

    private class LinkPreviewTask extends AsyncTask<String, Void, Void> {

        String imageUrl;
        String title;
        ZangiMessage message;
        String description;
        public LinkPreviewTask(ImageView imgView, ZangiMessage message, TextView titleTV, TextView contentTV) {
            super();
            // Only the message is kept; the views passed in are not stored.
            this.message = message;
        }

        @Override
        protected Void doInBackground(final String... params) {

            System.currentTimeMillis();
                try {
                    Document document = Jsoup.connect(params[0]).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36").get();
                    title = document.title();
                    // The page title, the description meta tag and the first og:image are read
                    // with Jsoup.
                    description = document.select("meta[name=description]").attr("content");

                    Elements thumbnailElements = document.select("meta[property=og:image]");
                    if (thumbnailElements != null && thumbnailElements.size() > 0) {
                        imageUrl = thumbnailElements.first().attr("content");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A title is saved as the message's extra; no title stores none.
            if (title != null) {
                notifyDataSetChanged();
                message.setExtra(title);
                RunoEngine.getInstance().getConversationManager().updateMessage(message);
            } else {
                message.setExtra("none");
                RunoEngine.getInstance().getConversationManager().updateMessage(message);
            }
            if (imageUrl != null) {
                // The preview image is downloaded through loadImage, which saves it for
                // loadLinkInfo.
                loadImage(imageUrl, null, message);
            } else {
                message.setExtra("none");
                RunoEngine.getInstance().getConversationManager().updateMessage(message);
            }
        }
    }
}
