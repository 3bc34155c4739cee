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

import com.zalrebex.runo.R;
import com.zalrebex.runo.helpers.ClipboardUtils;
import com.zalrebex.runo.listeners.SelectionListener;
import com.zalrebex.runo.listeners.TextClickListener;
import com.zalrebex.runo.navigation.Navigator;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.fragments.BaseListFragment;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DialogUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.screens.loaders.LinkImageLoader;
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
import com.zalrebex.zangi.core.services.transfer.callbacks.TransferCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private static final int TYPE_MAX_COUNT = 34;
    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private BaseListFragment listFragment;
    private FragmentActivity mActivity;
    private TextView mInfoMessageViewGroup = null;

    public Navigator mScreenService;
    private ConversationMenu mMenu4Chat;

    private LayoutInflater mInflater;

    private int black_20_percent_opacity;
    private ConversationFragment mScreenChat;

    private List<ZangiMessage> items = new ArrayList<>();

    private List<ZangiMessage> unreaditems = new ArrayList<>();
    ZangiMessage unreedmessage = null;

    private ContactAvatarLoader avatarInitialLoader = null;
    private LinkImageLoader mapImageLoader;
    private LinkImageLoader linkImageLoader;
    private ThumbnailLoader thumbnailLoader;
    private StickerLoader stickerLoader;
    private StickerDefaultAmazonLoader stickerDefaultAmazonLoader;
    private StickerMarketLoader stickerMarketLoader;

    /**
     * display name contactId/Name pair collection
     */
    private ConcurrentHashMap<String, IndexedText> contactNamesHM = new ConcurrentHashMap<>();

    private Context mContext;

    private Conversation zangiChat;

    private String displayName;
    private Map<String, Spanned> smiliesMap;
    private Map<String, Float> dynamicWidthMap;
    private int maxBubbleWidth = 0;
    private int additional_dimensions;
    private float stickerDateLenght;
    private Resources res;

    private SelectionListener messageClickHandler;
    private ConversationFragment screenChat;
    private NamedTimer zangiTimer;
    private SearchType searchBy;
    private String searchKey;
    private final Object smilesDynWidthSync = new Object();
    private boolean isUnreadMessage = false;
    private int incomingMessageCount;
    private int unreadMessagesCount;
    private AsyncTask asyncTask;
    private ZangiMessage unreadMsg = new ZangiMessage();
    private boolean isLeftHanded = false;
    int itemsSize = 0;

    /**
     * After jumping to the end of the list the banner is hidden until the next unread incoming
     * message shows it again.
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
     * Matches runs of 9 to 20 digits; the first branch keeps a leading "+" when present.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    TextClickListener mLinkMovementMethodClickListener = new TextClickListener() {
        @Override
        public void onTextClick(View view, String link, int position) {
            // In selection mode a tap toggles selection even on a link. Otherwise a link is
            // opened, and a tap on plain text opens the message menu.
            if (isInSelectedMode()) {
                SelectedIthemsOnClickFunctionality(position, view);
            } else if (link != null) {
                linkClickFunctional(link);
            } else {
                ZangiMessage message = items.get(position);
                menuDialogForTextMessage(message.getMsg(), mContext, message);
            }
        }
    };

    /**
     * Read once when the adapter is created; a later change to the setting applies to the next
     * adapter.
     */
    private final boolean isTurnChatSounds = CoreEngine.getEngine().getPreferences().getBoolean("com.zalrebex.runo.CHAT_SOUND", true);

    private int msg_text_size;
    private int date_text_size;

    public ConversationAdapter(ConversationFragment screen, Context context, FragmentActivity activity, BaseListFragment listView,
                               TextView infoText,  View menu) {
        mScreenChat = screen;
        mInflater = LayoutInflater.from(context);
        isLeftHanded = RunoEngine.getInstance().getPreferences().getBoolean(AppConfig.switchToLeft, false);
        mContext = context;
        // Resources.getColor(int, Theme) exists only from API 23. Older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            black_20_percent_opacity = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
        } else {
            black_20_percent_opacity = context.getResources().getColor(R.color.color_black_trans_3);
        }
        mActivity = activity;
        mScreenService = ((RunoEngine) RunoEngine.getInstance()).getImageCache();
        int[] screenDimensions = DimenUtils.getScreenSize(mActivity);
        int minOfScreenWidth = Math.min(screenDimensions[0], screenDimensions[1]);
        // The bubble width cap is 72% of the shorter screen side, so it is the same in both
        // orientations. Multiplying before dividing keeps integer precision: on a 1080x1920 screen
        // the cap is 777 px.
        maxBubbleWidth = minOfScreenWidth * 72 / 100;
        res = context.getResources();

        this.listFragment = listView;
        this.mInfoMessageViewGroup = infoText;
        // In a video call no menu is created and mMenu4Chat stays null.
        if (!screen.isInVideoCall()) {
            initMenu4chat(menu);
        }
        msg_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_messages_text_size);
        date_text_size = context.getResources().getDimensionPixelSize(R.dimen.conversation_date_text_size);
        int outgoingDateMarginStart = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_padding);
        int outgoingDateMarginEnd = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_padding);
        float outgoingStatusMarginEnd = context.getResources().getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding);
        int stickerRadius = DimenUtils.dpToPx(50);
        // Space next to a sticker bubble: date start margin, 50dp sticker size and date end
        // margin.
        additional_dimensions = outgoingDateMarginStart + stickerRadius + outgoingDateMarginEnd;
        stickerDateLenght = stickerRadius + outgoingStatusMarginEnd;
        mInfoMessageViewGroup.setOnClickListener(infoClickListener);
        final int radius = DimenUtils.toPixels(4f, context.getResources());
        // Map previews get 4px-radius rounded corners. Link previews below are decoded without
        // rounding.
        mapImageLoader = new LinkImageLoader(activity, true) {
            @Override
            protected Bitmap decode(Object data) {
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
        createUnreadMessageType();
    }

    public void setMessageClickHandler(SelectionListener messageClickHandler) {
        this.messageClickHandler = messageClickHandler;
    }

    public void setSearchBy(SearchType type) {
        this.searchBy = type;
    }

    public void setSearchKey(String key, SearchType searchBy) {
        this.searchKey = key;
        setSearchBy(searchBy);
        notifyDataSetChanged();
    }

    public String getSearchKey() {
        return searchKey;
    }

    /**
     * True only for exactly one selected message that is outgoing, in a group, with status 1 or
     * higher. A null or empty selection gives false.
     */
    private boolean canShowInfo(List<ZangiMessage> selection, boolean isGroup) {
        return null != selection && selection.size() == 1
                ? isGroup && !selection.get(0).isIncoming() && selection.get(0).getMsgStatus() >= 1
                : false;
    }

    /**
     * The file check runs on a background executor. The message is shown on the UI thread only
     * when the file is gone. Without storage permission, or for non-file messages, nothing
     * happens.
     */
    private void checkMediaAvailable(ZangiMessage msg) {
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
            ZangiApplication.getMainExecutor_2().submit(task);
        }
    }

    /**
     * Single-message form of the rule above; a null message gives false.
     */
    private boolean canShowInfo(ZangiMessage msg, boolean isGroup) {
        return null != msg
                ? isGroup && !msg.isIncoming() && msg.getMsgStatus() >= 1
                : false;
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * The transcript mode is reset on every refresh. A plain notifyDataSetChanged() therefore
     * drops any earlier always-scroll setting.
     */
    public void notifyDataSetChanged(boolean onBottom) {
        if (onBottom) {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            listFragment.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
        super.notifyDataSetChanged();

    }

    /**
     * The separator message is built once per adapter and reused. Its time and id come from the
     * moment the adapter was created.
     */
    private void createUnreadMessageType() {
        unreadMsg.setMsgTypeByInt(18);
        long time = System.currentTimeMillis();
        unreadMsg.setTime(time);
        unreadMsg.setMsgId("msgId" + time);
    }

    private void initMenu4chat(View menu) {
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
                    List<ZangiMessage> selection = mMenu4Chat.getSelectedMessages();
                    boolean hasIncoming = mMenu4Chat.hasIncoming(selection);
                    // Deleting for everyone is offered only for one-to-one chats where the whole
                    // selection is outgoing and allowed by canDeleteEverywhere. Every other case
                    // deletes each selected message locally.
                    if (!hasIncoming && canDeleteEverywhere(mMenu4Chat.getSelectedMessages()) && !zangiChat.isGroup()) {
                        showSuggestionDeleteMessage(mMenu4Chat.getSelectedMessages());
                    } else {
                        for (ZangiMessage msg : mMenu4Chat.getSelectedMessages()) {
                            deleteMessage(msg);
                        }
                        // The selection is kept while in a video call.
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
                    ArrayList<String> ids = new ArrayList<String>(selection.size());
                    // Sorting puts the forwarded ids in conversation order rather than in the
                    // order they were selected.
                    Collections.sort(selection);
                    boolean hasDeletedFile = false;
                    for (ZangiMessage msg : selection) {
                        ids.add(msg.getMsgId());
                        if (msg.isFileMessage()) {
                            // Without storage permission the whole forward stops here, with
                            // nothing forwarded and the selection left in place.
                            if (!ZangiApplication.haveStoragePermission(mActivity, true))
                                return;
                            File f = new File(msg.getFilePath());
                            if (!f.exists()) {
                                hasDeletedFile = true;
                            }
                        }
                    }

                    // A single missing file cancels the forward of every selected message and
                    // clears the selection.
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
                    ZangiContact contact = RunoEngine.getInstance().getContactStore()
                            .getContact(zangiChat.getContactId());
                    String localNumber = ContactNameFormatter.getLocalNumber();
                    List<ZangiMessage> items = mMenu4Chat.getSelectedMessages();
                    String text = "";
                    Collections.sort(items);
                    String name = null;
                    // The other party's name comes from the contact store if saved. Otherwise the
                    // number is formatted against the local number and looked up in the profile
                    // store.
                    if (contact != null) {
                        name = contact.getName();
                    } else {
                        String number = ContactNameFormatter.formatNumber(zangiChat.getPhoneNumber(), localNumber, true);
                        name = ContactNameUtils.getContactName(RunoEngine.getInstance().getProfileStore().getProfile(number),
                                zangiChat.getPhoneNumber());
                    }

                    for (ZangiMessage msg : items) {
                        String fullName;
                        if (msg.isIncoming()) {
                            // Each copied line looks like "[10:15] Name:  text". The prefix
                            // already ends in a space and another is added before the text, so two
                            // spaces separate them.
                            fullName = "[" + TimeFormatter.formatTime(msg.getTime().longValue(), mContext) + "] " + name + ": ";

                        } else {
                            fullName = "[" + TimeFormatter.formatTime(msg.getTime().longValue(), mContext) + "] " + getMyFullName() + ": ";
                        }
                        text += fullName + " " + msg.getMsg() + "\n";
                    }
                    String changedMessage = AnimationUtils.removeCharacter(text, Character.valueOf('\n'));
                    ClipboardUtils.copyToClipboard(mActivity, "conversation_text", changedMessage);
                    mMenu4Chat.clearSelection();
                    notifyDataSetChanged();
                }
            });
            mMenu4Chat.setStatusInfoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ZangiMessage> list = mMenu4Chat.getSelectedMessages();
                    // Uses the first selected message only.
                    ZangiMessage message = list.get(0);
                    showGroupMsgInfoScreen(message);
                }
            });
        }
    }

    private void showGroupMsgInfoScreen(ZangiMessage message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.zalrebex.runo.c_jid", message.getChat());
        bundle.putString("com.zalrebex.runo.msg_id", message.getMsgId());
        ((RunoEngine) RunoEngine.getInstance()).getImageCache().open(GroupInfoFragment.class, bundle);
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this to be in the range 0 to getViewTypeCount() - 1, so
        // getMsgStrictType(true) must stay below 35 for every message, the separator included.
        return items.get(position).getMsgStrictType(true);
    }

    @Override
    public int getViewTypeCount() {
        // Must be at least one more than the largest value getItemViewType can return. Otherwise
        // recycled rows of an unknown type break the ListView.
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
        for (ZangiMessage message : items) {
            if (id == message.getId()) {
                return items.indexOf(message);
            }
        }
        // When no message matches, this returns items.size(), one past the last valid index.
        // Callers must not pass that value to getItem.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a message or the separator is inserted above a row
        // and do not identify a message.
        return position;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void addItem(ZangiMessage message) {
        synchronized (items) {
            // binarySearch needs items kept in the natural ZangiMessage order, which sortedAdd
            // maintains. A message that compares equal to one already listed is dropped, so adding
            // the same message twice is a no-op.
            if (items != null && Collections.binarySearch(items, message) >= 0) {
                Logger.log(TAG, "addItem contains!!!!!!!");
                return;
            }
            sortedAdd(items, message, false);
        }
        int lastVisiblePosition = listFragment.getListView().getLastVisiblePosition();
        // Reaching the top row is reported on every add, not just when scrolling.
        if (listFragment.getListView().getFirstVisiblePosition() == 0) {
            screenChat.onListTopReached(zangiChat.isGroup());
        }
        // This index is taken before the unread separator is inserted. If the separator lands
        // above the message, the message's real position is one higher.
        int index = items.indexOf(message);
        // incoming message below the visible area: remember it as unread and insert the unread separator once
        if (message.isIncoming() && !items.isEmpty() && index - lastVisiblePosition > 1) {
            mInfoMessageViewGroup.setVisibility(View.VISIBLE);
            sortedAdd(unreaditems, message, true);
            if (!isUnreadMessage) {
                synchronized (items) {
                    // The unread separator goes just above the block of unread messages, which
                    // assumes those are the newest items. With 10 items, one of them unread, it is
                    // inserted at index 9 and pushes the new message to 10. It is added only once,
                    // until isUnreadMessage is cleared.
                    items.add(items.size() - unreaditems.size(), unreadMsg);
                }
                isUnreadMessage = true;
            }
            // Picks which unread message the info banner should lead to: the newest one when the
            // new message is at or past the last visible row, otherwise the oldest.
            if (index >= lastVisiblePosition) {
                unreedmessage = unreaditems.get(unreaditems.size() - 1);
            } else {
                unreedmessage = unreaditems.get(0);
            }
        }
        CalculateEmojiAndWidth(message);
        // The last index is passed rather than the message's own index, so the date decision
        // treats the new message as the bottom item.
        if (isShowGroup(items.size() - 1, getConversationGroup(message))) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        setItemsAvatarsVisibility();
        if (isTurnChatSounds) {
            // Incoming messages always play the receive sound. Outgoing ones play a sound only for
            // voice and file messages.
            if (message.isIncoming()) {
                RunoEngine.getInstance().getSoundService().setReceiveSound(R.raw.receive_message);
                RunoEngine.getInstance().getSoundService().playReceiveSound();
            } else if (message.getMsgType() == ZangiMessage.MessageType.VOICE
                    || message.getMsgType() == ZangiMessage.MessageType.FILE) {
                RunoEngine.getInstance().getSoundService().setSendSound(R.raw.send_voice_message);
                RunoEngine.getInstance().getSoundService().playSendSound();
            }
        }
        // Sending always scrolls to the bottom (ALWAYS_SCROLL). An incoming message uses NORMAL,
        // which scrolls only when the last row is already visible.
        if (!message.isIncoming()) {
            notifyDataSetChanged(true);
        } else {
            notifyDataSetChanged(false);
        }
    }

    public class StickerIncomingHolder extends MediaHolder {
        public ImageView avatarView4;
        public TextView nameText;
        public ImageView stickerImage;
        public TextView fileSizeText;
        public ProgressBar progressBar4;
    }

    public class FileOutgoingHolder extends MediaHolder {
        public LinearLayout bubbleLayout;
        public TextView dateText;
        public TextView nameText;
        public TextView sizeText2;
        public ImageView playButton4;
        public ImageView playButton2;
        public ProgressBar progressBar3;
        public SeekBar seekBar;
        public TextView durationText;
    }

    public class AudioIncomingHolder extends MediaHolder {
        public ImageView cancelButton2;
        public ProgressBar progressBar2;
        public ImageView playButton3;
        public SeekBar seekBar;
        public TextView dateText;
        public TextView timeText;
        public TextView durationText;
        public RelativeLayout bubbleLayout2;
        public ImageView avatarView2;
        public TextView nameText;
        public TextView dateText2;
        public LinearLayout bubbleLayout;
    }

    public class TextIncomingHolder extends BaseHolder {
        public ImageView avatar;
        public TextView messageText;
        public TextView dateText;
        public TextView timeText;
        public TextView statusText;
        public ImageView statusIcon;
        public LinearLayout container;
        public RelativeLayout bubble;
    }

    public class ContactHolder extends TextIncomingHolder {
        public View contentView;
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView avatarView3;
        public TextView nameText;
        public TextView dateText;
        public TextView durationText;
        public ImageView thumbnail;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage msg) {
            // Thumbnail messages are looked up by getRel(), all others by message id. Both fall
            // back to the deleted-file image.
            if (msg.isThumbnailMessage()) {
                thumbnailLoader.load(msg.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(msg.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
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


    public class StickerOutgoingHolder extends BaseHolder {
        public ImageView avatarView;
        public TextView nameText;
    }

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    public class GroupHeaderHolder {
        public TextView subtitleText;
        public LinearLayout groupLayout;
        public TextView dateText;
    }

    public class MediaHolder extends BaseHolder {
        public ImageView playButton;
        public TextView sizeText;
        public ImageView avatarView;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;

        /**
         * Does nothing here; media holders that need binding override it.
         */
        public void bindMessage(ZangiMessage msg) {
        }
    }

    /**
     * Rows are recycled, so the message id and transfer callback describe whatever message the
     * holder currently shows.
     */
    public class BaseHolder {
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

        /**
         * rootView must be assigned before this is called.
         */
        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }
}
