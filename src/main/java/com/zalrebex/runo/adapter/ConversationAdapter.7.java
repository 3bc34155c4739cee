package com.zalrebex.runo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.screens.loaders.MapImageLoader;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.data.transfer.listener.TransferCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Adapter that turns ZangiMessage items into chat rows. Each message kind has a build step that
 * inflates the row and caches its views in a holder, a fill step that binds content, and an update
 * step that binds listeners and status.
 */
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = ConversationAdapter.class.getSimpleName();
    private List<ZangiMessage> items = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;
    private ContactAvatarLoader avatarInitialLoader = null;
    private ConversationFragment mScreenChat;
    private Conversation zangiChat;
    private int maxBubbleWidth = 0;
    /**
     * Selects the _left layouts and drawables throughout the adapter.
     */
    private boolean isLeftHanded = false;

    private Resources res;

    // Phone numbers of 9 to 20 digits, optionally starting with a plus
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");
    private Map<String, Spanned> smiliesMap;

    private MapImageLoader mapImageLoader;

    public class IndexedText {
        public String text;
        public int position;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    public class GroupHeaderHolder {
        public TextView dateText;
        public TextView subtitleText;
        public LinearLayout groupLayout;
    }

    public class SystemMessageHolder extends BaseHolder {
        public TextView nameText;
        public TextView timeText;
        public ImageView iconView;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
    }

    public class StickerIncomingHolder extends MediaHolder {
        public ImageView avatarView4;
        public TextView nameText;
        public TextView fileSizeText;
        public ImageView stickerImage;
        public ProgressBar progressBar4;
    }

    public class FileOutgoingHolder extends MediaHolder {
        public ImageView playButton2;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText2;
        public TextView durationText;
        public LinearLayout bubbleLayout;
        public ImageView playButton4;
        public SeekBar seekBar;
        public ProgressBar progressBar3;
    }

    public class TextOutgoingHolder extends BaseHolder {
        public TextView messageText;
        public TextView dateText;
        public TextView dateText2;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ImageView statusIcon;
    }

    public class AudioIncomingHolder extends MediaHolder {

        public TextView nameText;
        public TextView dateText;
        public TextView dateText2;

        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public SeekBar seekBar;
        public ImageView avatarView2;
        public ImageView playButton3;
        public ImageView cancelButton2;
        public TextView durationText;
        public TextView timeText;
        public ProgressBar progressBar2;
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public LinearLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView captionText;
        public TextView dateText;
        public RelativeLayout bubbleLayout2;

        @Override
        public void bindMessage(ZangiMessage zangiMessage) {
            thumbnailLoader.loadImage(zangiMessage.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class ImageIncomingHolder extends MediaHolder {
        public RelativeLayout bubble;
        public ImageView avatarView3;
        public TextView nameText;
        public ImageView thumbnail;
        public TextView durationText;
        public RelativeLayout bubbleLayout;
        public TextView dateText;

        @Override
        public void bindMessage(ZangiMessage zangiMessage) {
            // Thumbnail messages load the image keyed by getRel() instead of their own message id.
            if (zangiMessage.isThumbnailMessage()) {
                thumbnailLoader.loadImage(zangiMessage.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.loadImage(zangiMessage.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class VideoIncomingHolder extends MediaHolder {
        public RelativeLayout messageLayout;
        public ImageView thumbnailView;
        public ImageView avatarView5;
        public TextView nameText;
        public TextView descriptionText;
        public TextView sizeText3;
        public RelativeLayout bubbleLayout;
        public TextView dateText;

        @Override
        public void bindMessage(ZangiMessage zangiMessage) {
            if (zangiMessage.isThumbnailMessage()) {
                thumbnailLoader.loadImage(zangiMessage.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.loadImage(zangiMessage.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }

    public class LocationIncomingHolder extends BaseHolder {
        public RelativeLayout infoContainer;
        public TextView addressText;
        public TextView dateText;
        public TextView descriptionText;
        public ImageView pinIcon;
        public ImageView mapImage;
        public RelativeLayout cloudLayout;
    }

    public class ContactHolder extends ContentHolder {
        public View contentView;
    }

    public class MediaHolder extends BaseHolder {
        public ImageView avatarView;
        public TextView sizeText;
        public CircularProgressBar progressBar;
        public ImageView cancelButton;
        public ImageView playButton;

        /**
         * No-op by default; subclasses that show a thumbnail override it to start the load.
         */
        public void bindMessage(ZangiMessage zangiMessage) {

        }

    }

    /**
     * Holder state shared by every row type. Each row keeps its message id and transfer callback,
     * along with the date header views.
     */
    public class BaseHolder {
        private String messageId;
        private TransferCallback transferCallback;
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return this.messageId;
        }

        void setTransferCallback(TransferCallback transferCallback) {
            this.transferCallback = transferCallback;
        }

        TransferCallback getTransferCallback() {
            return this.transferCallback;
        }

        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }

    private SearchType searchBy;
    private String searchKey;

    private void fillTextOutgoingView(final ZangiMessage message, TextOutgoingHolder holder, final int position) {

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail);
            }
            // The first bubble of a group gets the tailed background and a 5dp margin. Later
            // bubbles in the group get a plain background and no margin.
            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_green);
            }

            setBubbleMargin(holder.bubbleLayout, 0);

        }

        // smiliesMap caches the parsed text per message id. A hit skips emoji-to-HTML conversion,
        // so an edited message must drop its entry or it keeps showing the old text.
        if (!smiliesMap.containsKey(message.getMsgId())) {
            String removeUrlMessage = message.getMsg();
            StringBuilder emojiMessageSB = new StringBuilder();
            if (DateUtils.convertEmojisToHtml(removeUrlMessage, emojiMessageSB)) {
                // HtmlImageGetter resolves the emoji image tags produced above into drawables from
                // res.
                Spanned spanned = Html.fromHtml(emojiMessageSB.toString(), new HtmlImageGetter(res, false), null);
                CharSequence sp = spanned;
                AnimationUtils.applyAnimatedSpans(emojiMessageSB, spanned);
                // Guards against a null result so the highlight call always receives a
                // CharSequence; the fallback is StringUtils.emptyText().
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

        // Views are recycled, so every branch sets alpha explicitly. Without the reset a row
        // dimmed by an earlier search would stay dimmed.
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchType.DATE) {
            // In DATE mode searchKey must be epoch milliseconds as a decimal string, or parseLong
            // throws NumberFormatException. Messages from any other day are drawn at 40% opacity.
            if (DateUtils.isDifferentDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        // The mask form of addLinks drops existing URL spans before adding its own, so web links
        // go first and phone links are added after them.
        Linkify.addLinks(holder.messageText, Linkify.WEB_URLS);
        // Matched digits become links with the tel: scheme prefixed, e.g. "+123456789" links to
        // "tel:+123456789". The pattern is not anchored, so a longer digit run still yields a
        // 9-to-20-digit match inside it.
        Linkify.addLinks(holder.messageText, patern, "tel:");

        // Set after Linkify so this movement method, which reports clicks with the row and
        // position, is the one left in place.
        holder.messageText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));

        holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessage");
                // Returns the selection handler's result, which tells the framework whether the
                // long press was consumed.
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.messageText.setLinksClickable(true);

        setOrientation(message, holder.bubbleLayout);

        // A message with extra data gets a link preview only when content URL loading is enabled
        // in settings. Otherwise the text is capped at maxBubbleWidth.
        if (checkString(message.getExtra())) {
            boolean isLoadContentUrl = RunoEngine.getInstance().getSettings().isLoadContentUrlEnabled();
            if (isLoadContentUrl) {
                loadLinkInfo(message, holder.messageText, holder.dateText2, holder.statusIcon, holder.bubbleLayout, holder, position);
            } else {
                holder.messageText.setMaxWidth(maxBubbleWidth);
            }
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.dateText2.setVisibility(View.GONE);
            holder.messageText.setMaxWidth(maxBubbleWidth);
        }

        holder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.debug(TAG, "ON_CLICK onLongClick outgoingMessageLayout");
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "ON_CLICK onClick outgoingMessageLayout");
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    menuDialogForTextMessage(message.getMsg(), mContext, message);
                }
            }
        });

        holder.dateText.setText(TimeFormatter.formatMessageTime(message.getTime(), mContext));
    }

    /**
     * Binds the date header and the delivery-status icon of an outgoing text row. The icon sits at
     * the right of dateText, with the edited marker, if any, at the left.
     */
    private void updateTextOutgoingView(final ZangiMessage message, final TextOutgoingHolder holder, final int position) {
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }

        // Drawable id for the left compound slot. 0 means no drawable, so only edited messages
        // show a marker.
        int res = 0;
        if (message.isEdited()) {
            res = R.drawable.edited_outgoing;
            // Drops the cached rendering so the edited text is parsed again on the next fill.
            smiliesMap.remove(message.getMsgId());
            setOrientation(message, holder.bubbleLayout);
        }

        // A status below 1 means not yet sent, 1 means sent and 2 means delivered. isSeen is
        // checked last and overrides all of them.
        if (message.getMsgStatus() < 1) {
            long currentTime = System.currentTimeMillis();
            long messageTime = message.getTime();
            // abs makes the check hold whichever way the two clocks differ. For example, a message
            // stamped 300 ms ago gives a delta of 300, shows the empty icon and is checked again
            // 500 ms later. By then the delta is about 800, so it shows the trying icon if still
            // unsent.
            long timeDelta = Math.abs(currentTime - messageTime);

            // A just-sent message is checked again shortly after
            if (timeDelta < 500)
            {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_empty, 0);
                // Runs on the main thread after 500 ms. Only one recheck happens per bind that
                // falls in the window.
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The recheck runs only while the adapter still has a context, the row is
                        // still on screen, and the message at that position is still unsent.
                        if (mContext != null) {
                            if (isItemVisible(position)) {
                                if (items.get(position).getMsgStatus() < 1) {
                                    // Re-reads the item at this position rather than the captured
                                    // message, so the status drawn is the current one for that
                                    // slot.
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
            // Only statuses 1 and 2 change the icon here. Other values of 1 or more leave the
            // drawable as it was.
            if (message.getMsgStatus() == 1)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_delivered, 0);
        }
        // Seen replaces whatever status icon was set above.
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(res, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Inflates the incoming location row, left-handed or not, and caches its views in the holder.
     * It does not depend on message content.
     */
    private View buildLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, int position) {
        View view = null;
        if (isLeftHanded) {
            // Inflated without a parent, so the list attaches the view itself when it is returned.
            view = mInflater.inflate(R.layout.message_row_map_incoming_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_map_incoming, null);
        }

        holder.cloudLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.infoContainer = (RelativeLayout) view.findViewById(R.id.incoming_message);
        holder.pinIcon = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.addressText = (TextView) view.findViewById(R.id.contact_name);
        holder.descriptionText = (TextView) view.findViewById(R.id.incoming_map_description_text);
        AnimationUtils.setupTextView(holder.descriptionText);
        holder.mapImage = (ImageView) view.findViewById(R.id.map_incoming_image);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);

        holder.cloudLayout.setVisibility(View.VISIBLE);
        // The tagged holder is what lets a recycled view be rebound without further findViewById
        // calls.
        view.setTag(holder);
        return view;
    }

    private void fillLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, int position) {
        holder.dateText.setText(TimeFormatter.formatMessageTime(message.getTime(), mContext));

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

        // The map snapshot is read from MAP_DIR by message id, e.g. id "abc" loads MAP_DIR +
        // "abc.png". R.drawable.map is shown until it loads or if it is missing.
        mapImageLoader.loadImage(FilePaths.MAP_DIR + message.getMsgId() + ".png", holder.mapImage, R.drawable.map);

        detectAdress(holder.descriptionText, message);
    }

    private void updateLocationIncomingView(final ZangiMessage message, LocationIncomingHolder holder, final int position) {
        holder.mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onMapClickHandler(message.getMsgInfo());
                }
            }
        });

        holder.mapImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        buildAvatarClickListener(holder.pinIcon, message);


        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }


        // Only the first message of a sender's group shows the avatar. The rest hide it so
        // consecutive bubbles stack without repeating it.
        if (message.isFirstInGroup()) {
            holder.pinIcon.setVisibility(View.VISIBLE);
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
        holder.timeText = (TextView) view.findViewById(R.id.outgoing_map_description);
        AnimationUtils.setupTextView(holder.timeText);
        holder.actionLayout = (RelativeLayout) view.findViewById(R.id.outgoing_message_map);
        holder.iconView = (ImageView) view.findViewById(R.id.map_outgoing_image);
        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_outgoing);
        holder.nameText = (TextView) view.findViewById(R.id.message_outgoing_date);

        holder.bubbleLayout.setVisibility(View.VISIBLE);
        view.setTag(holder);
        return view;
    }

    /**
     * Clicking an avatar opens the contact when the chat has a known contact, otherwise the
     * sender's conversation.
     */
    private void buildAvatarClickListener(ImageView avatar, final ZangiMessage message) {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long id = zangiChat.getContactId();
                // getContactId is unboxed here, so it must not return null. A positive id in a
                // one-to-one chat counts as a known contact; groups always fall through to the
                // sender's conversation.
                if (id > 0 && !zangiChat.isGroup()) {
                    avatarClickFunctional(id);
                } else {
                    mScreenChat.openRecentConversation(message.getFrom());
                }
            }
        });
    }

    private void fillLocationOutgoingView(ZangiMessage message, SystemMessageHolder holder, int position) {
        holder.nameText.setText(TimeFormatter.formatMessageTime(message.getTime(), mContext));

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

        mapImageLoader.loadImage(FilePaths.MAP_DIR + message.getMsgId() + ".png", holder.iconView, R.drawable.map);

        detectAdress(holder.timeText, message);
    }

    private void updateLocationOutgoingView(final ZangiMessage message, final SystemMessageHolder holder, final int position) {
        holder.iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inSelectMode = isInSelectedMode();
                if (inSelectMode) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onMapClickHandler(message.getMsgInfo());
                }
            }
        });

        holder.nameText.setText(TimeFormatter.formatMessageTime(message.getTime(), mContext));

        // Same status rules as the text row, drawn on nameText, which holds the time in this row.
        if (message.getMsgStatus() < 1) {
            long currentTime = System.currentTimeMillis();
            long messageTime = message.getTime();
            long timeDelta = Math.abs(currentTime - messageTime);

            // A just-sent message is checked again shortly after
            if (timeDelta < 500)
            {
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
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
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_trying, 0);
            }
        } else {
            if (message.getMsgStatus() == 1)
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            if (message.getMsgStatus() == 2)
                holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
        }

        if (message.isSeen()) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Caches the views of an incoming image row. The reload, cancel and progress views come from
     * MediaHolder fields.
     */
    private View buildImageIncomingView(final ZangiMessage message, ImageIncomingHolder holder, int position) {
        View view;
        if (isLeftHanded) {
            view = mInflater.inflate(R.layout.message_row_image_incoming_left, null);
        } else {
            view = mInflater.inflate(R.layout.message_row_image_incoming, null);
        }
        holder.avatarView3 = (ImageView) view.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) view.findViewById(R.id.contact_name);
        holder.avatarView = (ImageView) view.findViewById(R.id.media_reload_button);
        holder.bubble = (RelativeLayout) view.findViewById(R.id.incoming_message);
        holder.thumbnail = (ImageView) view.findViewById(R.id.file_incoming_image);
        holder.durationText = (TextView) view.findViewById(R.id.description_text);
        holder.progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
        holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.layout_cloud_incoming);
        holder.bubbleLayout.setVisibility(View.VISIBLE);
        holder.dateText = (TextView) view.findViewById(R.id.message_incoming_date);
        holder.groupText = (TextView) view.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        holder.cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
        holder.sizeText = (TextView) view.findViewById(R.id.media_message_info);
        view.setTag(holder);
        return view;
    }

}
