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
import com.zalrebex.runo.screens.loader.ContactAvatarLoader;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.LinkMovementFactory;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.aws.transfer.TransferCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseAdapter {

    private Context mContext;
    private List<ZangiMessage> items = new ArrayList<>();
    private LayoutInflater mInflater;
    private SearchBy searchBy;
    private String searchKey;
    private ContactAvatarLoader avatarInitialLoader = null;
    private boolean isLeftHanded = false;
    /**
     * Matches a run of 9 to 20 digits, optionally led by '+', for Linkify's "tel:" links.
     * "+123456789" (9 digits) becomes a link with the plus included; an 8-digit run does not
     * match.
     */
    Pattern patern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");

    public class IndexedText {
        public int position;
        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
    }

    /**
     * Per-row state that survives view reuse: the message id the row was last bound to and the
     * transfer callback currently attached to it.
     */
    public class BaseHolder {
        public View rootView;
        public TextView groupText;
        public LinearLayout groupLayout;

        private String messageId;
        private TransferCallback transferCallback;

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        String getMessageId() {
            return this.messageId;
        }

        void setTransferCallback(TransferCallback callback) {
            this.transferCallback = callback;
        }

        TransferCallback getTransferCallback() {
            return this.transferCallback;
        }

        /**
         * rootView must be assigned before this is called.
         */
        public void setAlpha(float alpha) {
            rootView.setAlpha(alpha);
        }
    }

    /**
     * Base for rows with transfer controls. bindMessage does nothing here; image and video holders
     * override it to load a thumbnail.
     */
    public class MediaHolder extends BaseHolder {
        public CircularProgressBar progressBar;
        public TextView sizeText;
        public ImageView reloadButton;
        public ImageView playButton;
        public ImageView cancelButton;

        public void bindMessage(ZangiMessage message) {

        }
    }

    public class TextIncomingHolder extends BaseHolder {
        public ImageView avatar;
        public TextView timeText;
        public TextView statusText;
        public TextView messageText;
        public TextView dateText;
        public RelativeLayout bubble;
        public ImageView statusIcon;
        public LinearLayout container;
    }

    public class ContactHolder extends TextIncomingHolder {
        public View contentView;
    }

    public class TextOutgoingHolder extends BaseHolder {
        public TextView dateText;
        public TextView messageText;
        public LinearLayout bubbleLayout;
        public RelativeLayout bubbleLayout2;
        public TextView dateText2;
        public ImageView statusIcon;
    }

    public class VoiceOutgoingHolder extends MediaHolder {
        public LinearLayout cloudLayout;
        public RelativeLayout bubbleLayout;
        public SeekBar seekBar;
        public TextView durationText;
        public TextView dateText;
        public ProgressBar progressBar6;
        public ImageView playButton6;
    }

    public class ImageOutgoingHolder extends MediaHolder {
        public ImageView thumbnailView;
        public TextView dateText;
        public TextView captionText;
        public RelativeLayout bubbleLayout2;
        public LinearLayout bubbleLayout;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
        }
    }

    public class ImageIncomingHolder extends MediaHolder {
        public ImageView thumbnail;
        public TextView dateText;
        public RelativeLayout bubbleLayout;
        public TextView captionText;
        public RelativeLayout bubble;
        public TextView nameText;
        public ImageView avatarView3;

        @Override
        public void bindMessage(ZangiMessage message) {
            // Thumbnail messages load the image under getRel(); all others load under their own
            // message id. deletet_file is the placeholder.
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class VideoIncomingHolder extends MediaHolder {
        public TextView nameText;
        public TextView dateText;
        public ImageView avatarView5;
        public RelativeLayout bubbleLayout;
        public RelativeLayout messageLayout;
        public ImageView thumbnailView;
        public TextView descriptionText;
        public TextView sizeText3;

        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }

    public class SystemMessageHolder extends BaseHolder {
        public ImageView iconView;
        public TextView nameText;
        public TextView timeText;
        public RelativeLayout bubbleLayout;
        public RelativeLayout actionLayout;
    }

    public class StickerIncomingHolder extends MediaHolder {
        public ImageView avatarView4;
        public ImageView stickerImage;
        public TextView nameText;
        public ProgressBar progressBar4;
        public TextView fileSizeText;
    }

    public class AudioIncomingHolder extends MediaHolder {
        public TextView dateText;
        public TextView timeText;
        public LinearLayout bubbleLayout;
        public TextView dateText2;
        public SeekBar seekBar;
        public RelativeLayout bubbleLayout2;
        public ImageView avatarView2;
        public TextView nameText;
        public ImageView playButton3;
        public ImageView cancelButton2;
        public ProgressBar progressBar2;
        public TextView durationText;
    }

    public class StickerOutgoingHolder extends BaseHolder {
        public ImageView avatarView;
        public TextView nameText;
    }

    /**
     * This header holder does not extend BaseHolder, so it carries no message id, callback or
     * alpha control.
     */
    public class GroupHeaderHolder {
        public TextView subtitleText;
        public LinearLayout groupLayout;
        public TextView dateText;
    }

    private void fillImageIncomingView(final ZangiMessage message, final ImageIncomingHolder holder, final int position) {
        // The size text and cancel button are reset before the transfer state below decides what
        // to show, so a reused row does not keep the old message's values.
        holder.sizeText.setText("");
        holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), mContext));
        holder.cancelButton.setVisibility(View.GONE);
        setGroupChatContactName(holder.nameText, holder.dateText, message);

        // Only the first message of a group gets the tailed bubble and a 5 dp margin; later ones
        // get the plain bubble and no margin. Handedness picks the mirrored drawable.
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

        // A null or empty caption hides the caption view entirely.
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            // The highlighted text is set before linkifying so the links are added on top of it.
            // Setting the text afterwards would replace the spanned text and lose the links.
            DimenUtils.setHighlightedText(holder.captionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(),
                    TextView.BufferType.SPANNABLE);
            // Web URLs must be linkified before the phone pattern. The mask form of addLinks
            // removes existing URL spans, so reversing these two calls would drop the tel: links.
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            // Link taps go through the movement method, which is given the row and position so it
            // can report to mLinkMovementMethodClickListener.
            holder.captionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            holder.captionText.setLinksClickable(true);
            holder.captionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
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
            CoreEngine.getInstance().getTransferManager().startTransfer(message, holder.getTransferCallback());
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

        // Every non-CONTACTS branch sets alpha explicitly because rows are reused and would
        // otherwise keep a previous row's dimming. CONTACTS mode leaves alpha to
        // findSearchedContactsInAdapter.
        if (searchBy == SearchBy.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchBy.DATE) {
            // In DATE mode searchKey must hold a decimal long, read as epoch milliseconds;
            // otherwise parseLong throws NumberFormatException. Rows on the searched day are
            // dimmed to 0.4.
            if (DateUtils.isSameDay(Long.parseLong(searchKey), message.getTime())) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1);
            }
        } else {
            holder.setAlpha(1);
        }
        // In selection mode a tap only toggles selection. Otherwise the message is marked -5,
        // stored and shown as failed, but only while the transfer manager still holds a transfer
        // for this id.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else if (RunoEngine.getInstance().getTransferManager().hasTransfer(message.getMsgId())) {
                    message.setStatus(-5);
                    RunoEngine.getInstance().getMessageStorage().updateMessage(message);
                    failedMedia(message, holder);
                }
            }
        });
        // Loading the thumbnail comes last, after the transfer state has been applied.
        holder.bindMessage(message);
    }

    /**
     * Wires the click handlers and header, avatar and failed state. The listeners capture chat,
     * msgId and position as they are at bind time.
     */
    private void updateImageIncomingView(final ZangiMessage message, final ImageIncomingHolder holder, final int position) {

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadMessage(message, holder);
                }
            }
        });
        // The return value of the selection handler tells the view whether the long press was
        // consumed.
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });
        buildAvatarClickListener(holder.avatarView3, message);

        // isShowDate decides whether this row carries the conversation group header.
        if (message.isShowDate()) {
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupText.setText(getConversationGroup(message));
        } else {
            holder.groupLayout.setVisibility(View.GONE);
        }
        // The avatar appears only on the first message of a group. avatarInitialLoader starts out
        // null and must be set before this runs.
        if (message.isFirstInGroup()) {
            holder.avatarView3.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatarView3, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView3.setVisibility(View.GONE);
        }
        if (message.getMsgStatus() <= -5) {
            Logger.debug("NEW_ANIM", "failedMedia UI");
            failedMedia(message, holder);
        }

    }

    /**
     * The row is inflated without a parent, and the holder is stored as its tag so later binds can
     * reuse the looked-up views.
     */
    private View buildImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        View rowView;
        if (isLeftHanded) {
            rowView = mInflater.inflate(R.layout.message_row_image_outgoing_left, null);
        } else {
            rowView = mInflater.inflate(R.layout.message_row_image_outgoing, null);
        }
        holder.bubbleLayout = (LinearLayout) rowView.findViewById(R.id.layout_cloud_outgoing_file);
        holder.bubbleLayout2 = (RelativeLayout) rowView.findViewById(R.id.outgoing_message_file);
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

    /**
     * Outgoing rows load the thumbnail first, before any text or transfer state is applied.
     */
    private void fillImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        holder.bindMessage(message);
        holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), mContext));
        holder.sizeText.setText("");

        if (message.isFirstInGroup()) {
            if (isLeftHanded) {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_tail_left_photo);
            } else {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_tail_photo);
            }
            setBubbleMargin(holder.bubbleLayout, DimenUtils.dpToPx(5));
        } else {
            if (isLeftHanded) {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_green_left_photo);
            } else {
                holder.bubbleLayout2.setBackgroundResource(R.drawable.conversation_bubble_green_photo);
            }
            setBubbleMargin(holder.bubbleLayout, 0);
        }
        if (message.getMsg() != null && message.getMsg().length() > 0) {
            holder.captionText.setVisibility(View.VISIBLE);
            DimenUtils.setHighlightedText(holder.captionText, getTextIfThereSmile(message.getMsgId(), message.getMsg()), getSearchKey(),
                    TextView.BufferType.SPANNABLE);
            Linkify.addLinks(holder.captionText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.captionText, patern, "tel:");
            holder.captionText.setMovementMethod(LinkMovementFactory.create(holder.rootView, position, mLinkMovementMethodClickListener));
            // A long press on the caption enters selection the same way a long press on the
            // thumbnail does.
            holder.captionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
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
            CoreEngine.getInstance().getTransferManager().startTransfer(message, holder.getTransferCallback());
        } else {
            holder.setTransferCallback(null);
            holder.dateText.setText(TimeFormatter.formatTime(message.getTime(), mContext));
            if (message.getMsgStatus() <= -5) {
                failedMedia(message, holder);
            } else {
                hideMediaProgress(message, holder);
            }
        }
        if (searchBy == SearchBy.CONTACTS) {
            findSearchedContactsInAdapter(holder, message);
        } else if (searchBy == SearchBy.DATE) {
            if (DateUtils.isSameDay(Long.parseLong(searchKey), message.getTime())) {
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
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else if (RunoEngine.getInstance().getTransferManager().hasTransfer(message.getMsgId())) {
                    message.setStatus(-5);
                    RunoEngine.getInstance().getMessageStorage().updateMessage(message);
                    failedMedia(message, holder);
                }
            }
        });
    }

    private void updateImageOutgoingView(final ZangiMessage message, final ImageOutgoingHolder holder, final int position) {
        holder.thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return SelectedIthemsOnLongClickFunctionality(position, holder.rootView);
            }
        });

        final String chat = message.getChat();
        final String msgId = message.getMsgId();
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    onPictureClickHandler(chat, msgId);
                }
            }
        });
        holder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // On an outgoing row, the reload button retries the upload rather than a
                    // download.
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

        // Status below 1 covers every failed and pending value. A message stamped within 500 ms of
        // now shows the empty icon and is checked again after 500 ms. Math.abs lets a timestamp
        // slightly in the future count as fresh. A message 1000 ms old goes straight to the trying
        // icon.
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
            // Only 1 (sent) and 2 (delivered) map to icons; any higher status leaves the icon
            // unchanged here.
            if (message.getMsgStatus() == 1) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_sent, 0);
            }
            if (message.getMsgStatus() == 2) {
                holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_delivered, 0);
            }
        }

        // The reload button shows only at exactly -5, though lower statuses also render as failed.
        if (message.getMsgStatus() == -5) {
            holder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.reloadButton.setVisibility(View.GONE);
        }
        // This runs last, so a seen message always shows the seen icon over whatever status icon
        // was set above.
        if (message.isSeen()) {
            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.status_seen, 0);
        }
    }

    /**
     * Same build pattern as the outgoing image row. The cloud layout is forced visible and the
     * video row has two separate size views.
     */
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
        holder.avatarView5 = (ImageView) rowView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) rowView.findViewById(R.id.contact_name);
        holder.groupText = (TextView) rowView.findViewById(R.id.group_text);
        holder.groupLayout = (LinearLayout) rowView.findViewById(R.id.group_layout);
        holder.playButton = (ImageView) rowView.findViewById(R.id.play_media_button);
        holder.cancelButton = (ImageView) rowView.findViewById(R.id.media_cancel_button);
        holder.progressBar = (CircularProgressBar) rowView.findViewById(R.id.media_progress_bar);
        holder.reloadButton = (ImageView) rowView.findViewById(R.id.media_reload_button);
        holder.thumbnailView = (ImageView) rowView.findViewById(R.id.file_incoming_image);
        holder.descriptionText = (TextView) rowView.findViewById(R.id.description_text);
        holder.sizeText3 = (TextView) rowView.findViewById(R.id.downloadind_video_size);
        holder.sizeText = (TextView) rowView.findViewById(R.id.media_message_info);
        rowView.setTag(holder);
        return rowView;
    }

}
