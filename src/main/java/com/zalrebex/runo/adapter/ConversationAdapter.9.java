package com.zalrebex.runo.adapter;

import android.content.Context;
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
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.transfer.aws.callback.TransferCallback;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.utils.tasks.TaskManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * List adapter for conversation rows. Each row's view lookups are kept in a holder attached with
 * setTag, and the fill/update methods rebind a holder to a new message.
 */
public class ConversationAdapter extends BaseAdapter {
    private Context mContext;
    private List<ZangiMessage> items = new ArrayList<ZangiMessage>();
    private LayoutInflater mInflater;
    private ContactAvatarLoader avatarInitialLoader = null;
    private boolean isLeftHanded = false;
    /**
     * Matches runs of 9 to 20 digits, with or without a leading '+', for tel: links. "+123456789"
     * (9 digits) matches; "12345678" (8 digits) does not.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");
    private SearchType searchBy;
    private String searchKey;

    public class ContactHolder extends TextIncomingHolder {
        public View contentView;
    }

    public class SystemMessageHolder extends BaseHolder {
        public ImageView iconView;
        public TextView nameText;
        public RelativeLayout bubbleLayout;
        public TextView timeText;
        public RelativeLayout actionLayout;
    }

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    /**
     * Common row state. The holder keeps the transfer callback it registered, so a rebind can
     * replace or clear it.
     */
    public class BaseHolder {
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;

        private String messageId;

        private TransferCallback transferCallback;

        void setMessageId(String id) {
            this.messageId = id;
        }

        String getMessageId() { return this.messageId; }
        void setTransferCallback(TransferCallback transferCallback) { this.transferCallback = transferCallback; }
        TransferCallback getTransferCallback() { return this.transferCallback; }

        /**
         * Applies to the whole row. Date search uses 0.4 for matching rows and 1 for all others.
         */
        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }

    public class TextOutgoingHolder extends BaseHolder {
        public TextView messageText;
        public TextView dateText;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ImageView statusIcon;
        public TextView dateText2;
    }

    public class TextIncomingHolder extends BaseHolder {
        public TextView messageText;
        public ImageView avatar;
        public TextView dateText;
        public LinearLayout container;
        public RelativeLayout bubble;
        public TextView statusText;
        public ImageView statusIcon;
        public TextView timeText;
    }

    public class EmptyHolder extends BaseHolder {
    }

    /**
     * Unlike the other holders, this one does not extend BaseHolder, so it has no rootView or
     * setAlpha.
     */
    public class GroupHeaderHolder {
        public TextView dateText;
        public LinearLayout groupLayout;
        public TextView subtitleText;
    }

    public class MediaHolder extends BaseHolder {
        public ImageView avatarView;
        public ImageView cancelButton;
        public CircularProgressBar progressBar;
        public ImageView playButton;
        public TextView sizeText;

        /**
         * No-op by default. Media subclasses override it to load their thumbnail.
         */
        public void bindMessage(ZangiMessage item) {
        }
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView avatarView3;
        public TextView nameText;
        public ImageView thumbnail;
        public TextView durationText;
        public TextView dateText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage item) {
            // Thumbnail messages load their image by getRel() instead of getMsgId().
            if (item.isThumbnailMessage())
                thumbnailLoader.loadImage(item.getRel(), thumbnail, R.drawable.deletet_file);
            else
                thumbnailLoader.loadImage(item.getMsgId(), thumbnail, R.drawable.deletet_file);
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public TextView captionText;
        public LinearLayout bubbleLayout;
        public ImageView thumbnailView;
        public TextView dateText;
        public RelativeLayout bubbleLayout2;

        @Override
        public void bindMessage(ZangiMessage item) {
            thumbnailLoader.loadImage(item.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VideoIncomingHolder extends MediaHolder {
        public ImageView avatarView5;
        public TextView nameText;
        public ImageView thumbnailView;
        public TextView descriptionText;
        public TextView dateText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout messageLayout;
        public TextView sizeText3;

        @Override
        public void bindMessage(ZangiMessage item) {
            if (item.isThumbnailMessage())
                thumbnailLoader.loadImage(item.getRel(), thumbnailView, R.drawable.deletet_file);
            else
                thumbnailLoader.loadImage(item.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class VideoOutgoingHolder extends MediaHolder {
        public TextView nameText;
        public ImageView thumbnailView;
        public TextView dateText;
        public LinearLayout cloudFileLayout;
        public RelativeLayout bubble;

        @Override
        public void bindMessage(ZangiMessage item) {
            thumbnailLoader.loadImage(item.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    /**
     * When built, nameText is bound to the date view and fileSizeText to the contact name view.
     * The inherited avatarView holds the reload button.
     */
    public class StickerIncomingHolder extends MediaHolder {
        public ImageView stickerImage;
        public ImageView avatarView4;
        public ProgressBar progressBar4;
        public TextView nameText;
        public TextView fileSizeText;
    }

    public class StickerOutgoingHolder extends BaseHolder {
        public ImageView avatarView;
        public TextView nameText;
    }

    public class AudioIncomingHolder extends MediaHolder {
        public ImageView avatarView2;
        public TextView nameText;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public ProgressBar progressBar2;
        public SeekBar seekBar;
        public ImageView playButton3;
        public ImageView cancelButton2;
        public TextView dateText;
        public TextView timeText;
        public TextView durationText;
        public TextView dateText2;
    }

    public class VoiceOutgoingHolder extends MediaHolder {
        public TextView durationText;
        public TextView dateText;
        public LinearLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public ImageView playButton6;
        public SeekBar seekBar;
        public ProgressBar progressBar6;
    }

    /**
     * Binds per-message content to a recycled incoming video row. Every visible state is set on
     * both branches, so nothing is left over from the previous message.
     */
    private void fillVideoIncomingView(final ZangiMessage item, final VideoIncomingHolder holder, final int position) {
        setGroupChatContactName(holder.nameText, holder.dateText, item);
        // The first message in a group gets the tailed bubble and a 5dp margin. Later ones get the
        // plain bubble and no margin.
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

        // The caption shows only for a non-null, non-empty text. Otherwise it is hidden, so a
        // recycled row does not show the old caption.
        if (item.getMsg() != null && item.getMsg().length() > 0) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.descriptionText, getTextIfThereSmile(item.getMsgId(), item.getMsg()), getSearchKey(), TextView.BufferType.SPANNABLE);
            // Order matters. addLinks with a mask removes existing URLSpans, so web links must
            // come before the tel: pattern links, or those would be stripped.
            Linkify.addLinks(holder.descriptionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.descriptionText, patern, "tel:");
            // Link taps go through mLinkMovementMethodClickListener with this row's view and
            // position.
            holder.descriptionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            // A long press on the caption enters row selection, the same as a long press on the
            // thumbnail.
            holder.descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.descriptionText.setLinksClickable(true);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }

        // Cleared here so a recycled row never keeps another message's size text.
        holder.sizeText.setText("");
        Logger.d("NEW_ANIM", "before callback trid = " + item.getFileTransferId() + " message status = " + item.getMsgStatus()+" mgs type = "+item.getMsgType());
        // Only status -3 with a positive transfer id gets a live transfer callback. Every other
        // state clears it and renders a static time, a failed state or a finished state.
        if (item.getFileTransferId() > 0 && item.getMsgStatus() == -3) {
                prepareMediaAnimation(mContext, item, holder);
                holder.setTransferCallback(createAwsCallback(item, holder));
                CoreEngine.getInstance().getTransferManager().addCallback(item, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.dateText.setText(TimeFormatter.formatTime(item.getTime().longValue(), mContext));
            // Any status at or below -5 is shown as failed. That includes the -5 set by the cancel
            // button below.
            if (item.getMsgStatus() <= -5) {
                failedMedia(item, holder);
            } else  {
                setVideoDurationText(item, holder.sizeText3);
                hideMediaProgress(item, holder);
            }
        }

        // In date search, searchKey must hold epoch milliseconds as a decimal string, or parseLong
        // throws NumberFormatException. Same-day rows are drawn at 0.4 alpha.
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isSameDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            // Resets alpha so a recycled row does not stay dimmed from an earlier search.
            holder.setAlpha(1f);
        }

        holder.bindMessage(item);

        // In selection mode a tap selects the row. Otherwise the message is marked -5, saved and
        // shown as failed, but only when cancel returns true.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    if (RunoEngine.getInstance().getTransferManager().cancel(item.getMsgId())) {
                        item.setStatus(-5);
                        RunoEngine.getInstance().getMessageService().updateMessage(item);
                        failedMedia(item, holder);
                    }
                }
            }
        });
    }

    /**
     * Sets listeners, the date header and the avatar for an incoming video row. The chat and
     * message ids are captured at bind time, so each rebind must set fresh listeners.
     */
    private void updateVideoIncomingView(final ZangiMessage item, final VideoIncomingHolder holder, final int position) {
        final String conversation = item.getChat();
        final String mid = item.getMsgId();
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                else
                    onPictureClickHandler(conversation, mid);
            }
        });

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadMessage(item, holder);
                }
            }
        });
        holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        buildAvatarClickListener(holder.avatarView5, item);

        // The date header shows only on messages flagged isShowDate, and is hidden otherwise for
        // recycled rows.
        if (item.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(item));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // The sender avatar appears only on the first message of a group.
        if (item.isFirstInGroup()) {
            holder.avatarView5.setVisibility(View.VISIBLE);
            avatarInitialLoader.loadImage(item.getFrom(), holder.avatarView5, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView5.setVisibility(View.GONE);
        }

        if (item.getMsgStatus() <= -5) {
            Logger.d("NEW_ANIM", "failedMedia UI");
            failedMedia(item, holder);
        }
    }

    /**
     * Inflates the left- or right-handed layout and looks up its views once into the holder. The
     * item and position are not used here.
     */
    private View buildVideoOutgoingView(ZangiMessage item, VideoOutgoingHolder holder, int position) {
        View view;
        LinearLayout cloudFileLayout;
        RelativeLayout bubble;
        ImageView cancelButton;
        ImageView avatarView;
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
        // A new row starts with an empty progress ring.
        progressBar.setProgress(0.0F);
        playButton = (ImageView) view.findViewById(R.id.play_media_button);
        cancelButton = (ImageView) view.findViewById(R.id.media_cancel_button);
        // The reload button is stored in avatarView. The update method binds it to a retry upload.
        avatarView = (ImageView) view.findViewById(R.id.media_reload_button);
        thumbnailView = (ImageView) view.findViewById(R.id.file_outgoing_image);
        sizeText = (TextView) view.findViewById(R.id.media_message_info);

        holder.bubble = bubble;
        holder.cancelButton = cancelButton;
        holder.avatarView = avatarView;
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

    /**
     * Binds per-message content to an outgoing video row. Bubble shape and margin follow the same
     * first-in-group rule as incoming rows.
     */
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
            // Web links must be added before tel: links, because the mask form of addLinks removes
            // spans added earlier.
            Linkify.addLinks(holder.nameText, patern, "tel:");
            holder.nameText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });
            holder.nameText.setLinksClickable(true);
        } else {
            holder.nameText.setVisibility(View.GONE);
        }
        holder.dateText.setText(TimeFormatter.formatTime(item.getTime().longValue(), mContext));
        holder.sizeText.setText("");

        // In date search, searchKey must parse as epoch milliseconds. Alpha is reset to 1 when no
        // search applies.
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isSameDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            holder.setAlpha(1f);
        }

        Logger.d("NEW_ANIM", "before callback trid = " + item.getFileTransferId() + " message status = " + item.getMsgStatus()+" mgs type = "+item.getMsgType());
        // Only status -2 with a positive transfer id gets a transfer callback. Status -1 or higher
        // hides the progress, -5 shows failed, and any other value leaves the progress views as
        // they are.
        if (item.getFileTransferId() > 0 && item.getMsgStatus() == -2) {
            holder.setTransferCallback(createAwsCallback(item, holder));
            CoreEngine.getInstance().getTransferManager().addCallback(item, holder.getTransferCallback());
        } else {
            holder.dateText.setText(TimeFormatter.formatTime(item.getTime().longValue(), mContext));
            if (item.getMsgStatus() >= -1) {
                Logger.d("NEW_ANIM", "finishMediaProgress UI 1");
                hideMediaProgress(item, holder);
            } else if (item.getMsgStatus() == -5) {
                Logger.d("NEW_ANIM", "failedMedia UI");
                failedMedia(item, holder);
            }
        }
    }

    /**
     * Sets tap and long-press listeners, the date header and the delivery status icon for an
     * outgoing video row.
     */
    private void updateVideoOutgoingView(final ZangiMessage item, final VideoOutgoingHolder holder, final int position) {
        final String conversation = item.getChat();
        final String mid = item.getMsgId();

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    TaskManager.getInstance().setListener(null);
                    // The message becomes -5 only if cancel returns true, so the row is not marked
                    // failed when nothing was cancelled.
                    if (RunoEngine.getInstance().getTransferManager().cancel(item.getMsgId())) {
                        item.setStatus(-5);
                        RunoEngine.getInstance().getMessageService().updateMessage(item);
                        failedMedia(item, holder);
                    }
                }
            }
        });
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                else
                    onPictureClickHandler(conversation, mid);
            }
        });

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode())
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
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

        // Rows with status -4 do not get a long-press selection listener here.
        if (item.getMsgStatus() != -4)
            holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
                }
            });

        // A status below 1 is not yet sent. A message timestamped within 500 ms of now (either
        // direction, hence abs) shows an empty icon and is checked again 500 ms later. An older
        // one shows "trying". Example: bound 200 ms after its timestamp, it is rechecked at about
        // 700 ms, when the gap is no longer under 500 ms.
        if (item.getMsgStatus() < 1) {
            if (Math.abs(System.currentTimeMillis() - item.getTime().longValue()) < 500) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_empty, 0);
                // Re-check shortly after sending so the status icon catches up
                ZangiApplication.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        // The row may have been scrolled away or the list changed during the
                        // delay. So the item is read again by position, and the row is rebound
                        // only if it is visible and still unsent.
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
            // 1 shows "sent" and 2 shows "delivered". Any other value of 1 or higher leaves the
            // current icon unchanged.
            if (item.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (item.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }
        // Seen overrides any icon chosen above, so this check must stay last.
        if (item.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Inflates the left- or right-handed sticker layout. The date view is stored as nameText and
     * the contact name view as fileSizeText.
     */
    private View buildStickerIncomingView(ZangiMessage item, StickerIncomingHolder holder, int position) {
        View view;
        TextView nameText;
        TextView fileSizeText;
        ImageView stickerImage;
        ProgressBar progressBar;
        ImageView avatarView;
        ImageView cancelButton;
        LinearLayout groupLayout;
        TextView groupText;

        if (isLeftHanded)
            view = mInflater.inflate(R.layout.message_row_sticker_incoming_left, null);
        else
            view = mInflater.inflate(R.layout.message_row_sticker_incoming, null);

        groupText = (TextView) view.findViewById(R.id.group_text);
        groupLayout = (LinearLayout) view.findViewById(R.id.group_layout);
        nameText = (TextView) view.findViewById(R.id.message_incoming_date);
        stickerImage = (ImageView) view.findViewById(R.id.file_incoming_sticker);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        avatarView = (ImageView) view.findViewById(R.id.contact_avatar);
        cancelButton = (ImageView) view.findViewById(R.id.reload_button_incoming);
        fileSizeText = (TextView) view.findViewById(R.id.contact_name);

        holder.nameText = nameText;
        holder.stickerImage = stickerImage;
        holder.progressBar4 = progressBar;
        holder.avatarView4 = avatarView;
        // The reload button is kept in the inherited avatarView field.
        holder.avatarView = cancelButton;
        holder.fileSizeText = fileSizeText;
        holder.groupText = groupText;
        holder.groupLayout = groupLayout;
        view.setTag(holder);

        return view;
    }

    /**
     * Sets the time on the date view and makes it visible before setGroupChatContactName gets that
     * view together with the name view.
     */
    private void fillStickerIncomingView(ZangiMessage item, StickerIncomingHolder holder, int position) {
        holder.nameText.setText(TimeFormatter.formatTime(item.getTime().longValue(), mContext));
        holder.nameText.setVisibility(View.VISIBLE);
        setGroupChatContactName(holder.fileSizeText, holder.nameText, item);
        // Same search dimming as the video rows. A DATE search requires searchKey to parse as a
        // long.
        if (searchBy == SearchType.CONTACTS) {
            findSearchedContactsInAdapter(holder, item);
        } else if (searchBy == SearchType.DATE) {
            if (DateUtils.isSameDay(Long.parseLong(searchKey), item.getTime().longValue()))
                holder.setAlpha(0.4f);
            else
                holder.setAlpha(1f);
        } else {
            holder.setAlpha(1f);
        }
    }
}
