package com.zalrebex.runo.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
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
import com.zalrebex.runo.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.runo.screens.loaders.ContactAvatarLoader;
import com.zalrebex.runo.services.player.AudioPlayer;
import com.zalrebex.runo.utils.AnimationUtils;
import com.zalrebex.runo.utils.DateUtils;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.utils.TimeFormatter;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.SearchType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.services.transfer.callbacks.TransferCallback;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import java.io.IOException;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    private Context mContext;

    private FragmentActivity mActivity;

    private SearchType searchBy;

    private ContactAvatarLoader avatarInitialLoader = null;

    private int maxBubbleWidth = 0;

    private boolean isLeftHanded = false;

    private String searchKey;

    public class BaseHolder {

        public View rootView;

        public LinearLayout groupLayout;

        public TextView groupText;

        private String messageId;

        private TransferCallback transferCallback;

        /**
         * The transfer callbacks compare against this ID to tell whether a recycled row still
         * belongs to their message, so it must be set on every bind and not only when the view is
         * inflated.
         */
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
            rootView.setAlpha(alpha);
        }
    }

    public class GroupHeaderHolder {

        public LinearLayout groupLayout;

        public TextView dateText;

        public TextView subtitleText;
    }

    public class TextOutgoingHolder extends BaseHolder {

        public LinearLayout bubbleLayout;

        public RelativeLayout bubbleLayout2;

        public ImageView statusIcon;

        public TextView messageText;

        public TextView dateText;

        public TextView dateText2;
    }

    public class VoiceOutgoingHolder extends MediaHolder {

        public ImageView playButton6;

        public RelativeLayout bubbleLayout;

        public ProgressBar progressBar6;

        public SeekBar seekBar;

        public TextView durationText;

        public TextView dateText;

        public LinearLayout cloudLayout;
    }

    public class AudioIncomingHolder extends MediaHolder {

        public ImageView avatarView2;

        public TextView nameText;

        public LinearLayout bubbleLayout;

        public RelativeLayout bubbleLayout2;

        public ImageView cancelButton2;

        public ImageView playButton3;

        public ProgressBar progressBar2;

        public SeekBar seekBar;

        public TextView timeText;

        public TextView durationText;

        public TextView dateText;

        public TextView dateText2;
    }

    public class FileOutgoingHolder extends MediaHolder {

        public ImageView playButton2;

        public ImageView playButton4;

        public LinearLayout bubbleLayout;

        public ProgressBar progressBar3;

        public TextView sizeText2;

        public SeekBar seekBar;

        public TextView durationText;

        public TextView nameText;

        public TextView dateText;
    }

    public class ImageIncomingHolder extends MediaHolder {

        public ImageView avatarView3;

        public ImageView thumbnail;

        public RelativeLayout bubble;

        public RelativeLayout bubbleLayout;

        public TextView nameText;

        public TextView durationText;

        public TextView dateText;

        /**
         * Thumbnail messages load the image by getRel(); all others load it by their own message
         * ID.
         */
        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnail, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnail, R.drawable.deletet_file);
            }
        }
    }

    public class ImageOutgoingHolder extends MediaHolder {

        public LinearLayout bubbleLayout;

        public ImageView thumbnailView;

        public TextView captionText;

        public TextView dateText;

        public RelativeLayout bubbleLayout2;

        @Override
        public void bindMessage(ZangiMessage message) {
            thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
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

    public class VideoIncomingHolder extends MediaHolder {

        public ImageView avatarView5;

        public TextView nameText;

        public TextView descriptionText;

        public TextView sizeText3;

        public TextView dateText;

        public ImageView thumbnailView;

        public RelativeLayout bubbleLayout;

        public RelativeLayout messageLayout;

        @Override
        public void bindMessage(ZangiMessage message) {
            if (message.isThumbnailMessage()) {
                thumbnailLoader.load(message.getRel(), thumbnailView, R.drawable.deletet_file);
            } else {
                thumbnailLoader.load(message.getMsgId(), thumbnailView, R.drawable.deletet_file);
            }
        }
    }


    public class ContactHolder extends TextIncomingHolder {

        public View contentView;
    }

    public class StickerOutgoingHolder extends BaseHolder {

        public ImageView avatarView;

        public TextView nameText;
    }

    public class StickerIncomingHolder extends MediaHolder {

        public ImageView avatarView4;

        public ProgressBar progressBar4;

        public TextView fileSizeText;

        public TextView nameText;

        public ImageView stickerImage;
    }

    public class SystemMessageHolder extends BaseHolder {

        public TextView timeText;

        public RelativeLayout bubbleLayout;

        public RelativeLayout actionLayout;

        public TextView nameText;

        public ImageView iconView;
    }

    public class MediaHolder extends BaseHolder {

        public ImageView playButton;

        public CircularProgressBar progressBar;

        public TextView sizeText;

        public ImageView cancelButton;

        public ImageView avatarView;

        // Holders with a thumbnail load it here
        public void bindMessage(ZangiMessage message) {
        }
    }

    public class EmptyHolder extends BaseHolder {

    }

    public class IndexedText {

        public int position;

        public String text;

        public IndexedText(int position, String text) {
            this.position = position;
            this.text = text;
        }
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
            // Assumes the recycled view was built by this same row type; a view from another type
            // carries another holder class in its tag, and the cast would throw
            // ClassCastException.
            holder = (VideoIncomingHolder) convertView.getTag();
        }

        // Set before filling, so a transfer callback created during fill matches this message and
        // one left from the previous message of a reused view does not.
        holder.setMessageId(message.getMsgId());
        // setAlpha and the click handlers go through rootView, so it is set before the fill step.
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

            // Holder fields are looked up once here; recycled views reuse them through the tag.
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

        // Clicking the unread banner removes it from the data and refreshes the list so the row
        // disappears.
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
        holder.avatarView2 = (ImageView) convertView.findViewById(R.id.contact_avatar);
        holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
        holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.outgoing_message_layout);
        holder.bubbleLayout2 = (RelativeLayout) convertView.findViewById(R.id.layout_cloud_incoming);

        holder.playButton3 = (ImageView) convertView.findViewById(R.id.outgoing_file_status_image);
        // In this row cancelButton2 holds the play button and playButton3 holds the file status
        // image; the click handlers below rely on this mapping.
        holder.cancelButton2 = (ImageView) convertView.findViewById(R.id.play_button);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        holder.timeText = (TextView) convertView.findViewById(R.id.file_extension);

        // durationText shows the document name, and dateText later shows the file size.
        holder.durationText = (TextView) convertView.findViewById(R.id.doc_file_name);
        holder.dateText = (TextView) convertView.findViewById(R.id.audio_file_name);

        // Long names scroll in place instead of being cut off.
        AnimationUtils.setMarquee(holder.durationText);
        AnimationUtils.setMarquee(holder.dateText);

        holder.dateText2 = (TextView) convertView.findViewById(R.id.message_outgoing_date);

        // Width is fixed when the view is inflated, so a later change to maxBubbleWidth only
        // reaches newly inflated rows.
        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        // avatarView here is the reload button, not a contact picture.
        holder.avatarView = (ImageView) convertView.findViewById(R.id.reload_button_incoming);

        // Hidden by default; the fill step shows it only for the first message of a group.
        holder.avatarView2.setVisibility(View.GONE);
        return convertView;
    }

    private void fillFileIncomingView(final ZangiMessage message, final AudioIncomingHolder holder, final int position) {
        holder.dateText2.setText(TimeFormatter.format(message.getTime(), mContext));

        setGroupChatContactName(holder.nameText, holder.dateText2, message);

        // Both branches set the avatar, bubble background and margin, so a recycled row never
        // keeps the look of its previous message. The first row of a group gets the tailed bubble
        // and a 5 dp margin; the rest get no tail and a 0 margin.
        if (message.isFirstInGroup()) {
            holder.avatarView2.setVisibility(View.VISIBLE);
            avatarInitialLoader.load(message.getFrom(), holder.avatarView2, R.drawable.chat_default_avatar);

            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_tail_grey);
            }
            setBubbleMargin(holder.bubbleLayout2, DimenUtils.dpToPx(5));
        } else {
            holder.avatarView2.setVisibility(View.GONE);
            if (isLeftHanded) {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble_left);
            } else {
                holder.bubbleLayout.setBackgroundResource(R.drawable.conversation_bubble);
            }
            setBubbleMargin(holder.bubbleLayout2, 0);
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
            // or non-numeric key makes parseLong throw NumberFormatException. Rows on the same day
            // are set to alpha 0.4, all others to 1.0.
            boolean sameDay = DateUtils.isSameDay(Long.parseLong(searchKey),
                    message.getTime());

            if (sameDay) {
                holder.setAlpha(0.4f);
            } else {
                holder.setAlpha(1.0f);
            }
        } else {
            holder.setAlpha(1.0f);
        }

        // A transfer is started on this bind only for a positive transfer ID with status -3. The
        // callback is replaced on every such bind.
        if (message.getFileTransferId() > 0 && message.getMsgStatus() == -3) {

            holder.setTransferCallback(new TransferCallback() {

                @Override
                public void onStart(int transferId) {
                }

                @Override
                public void onProgress(int transferId, long proggres) {
                    // The row view may have been recycled for another message since this callback
                    // was made, so progress is only drawn while the holder still shows this
                    // message ID.
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        if (holder.progressBar2.getVisibility() != View.VISIBLE) {
                            holder.progressBar2.setVisibility(View.VISIBLE);
                        }

                        // Visibility is only changed when it differs, since progress updates can
                        // arrive many times per transfer.
                        if (holder.avatarView.getVisibility() != View.GONE) {
                            holder.avatarView.setVisibility(View.GONE);
                        }

                        setVoiceButtonState(holder.cancelButton2, false);
                        setVoiceButtonState(holder.playButton3, false);

                        FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                        AnimationUtils.setFileIcon(holder.playButton3, fileType);
                    }

                }

                @Override
                public void onComplete(int transferId, String path) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {

                        FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());

                        AnimationUtils.setFileIcon(holder.playButton3, fileType);
                        setVoiceButtonState(holder.cancelButton2, true);
                        setVoiceButtonState(holder.playButton3, true);
                        holder.progressBar2.setVisibility(View.GONE);
                        holder.avatarView.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onError(int transferId) {
                    if (message.getMsgId().equalsIgnoreCase(holder.getMessageId())) {
                        // On failure the resend image is shown and the reload button becomes
                        // visible, so the user can retry the transfer.
                        holder.playButton3.setBackgroundResource(R.drawable.vois_msg_resend);
                        holder.progressBar2.setVisibility(View.GONE);
                        setVoiceButtonState(holder.cancelButton2, false);
                        setVoiceButtonState(holder.playButton3, false);
                        holder.avatarView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPause(int transferId) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onResult(int transferId, Object result) {
                }
            });

            CoreEngine.getInstance().getTransferManager().startTransfer(message, holder.getTransferCallback());
        } else {
            // Clears any callback from an earlier bind of this holder and hides the progress bar,
            // so a reused row shows no stale progress.
            holder.setTransferCallback(null);
            holder.progressBar2.setVisibility(View.GONE);
        }
    }

    private void updateFileIncomingView(final ZangiMessage message, final AudioIncomingHolder holder, final int position) {
        // The type comes from the file extension; only AUDIO shows the seek bar and play control,
        // other types show the name text instead.
        final FileExtensionType fileType = FileTypeUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());

        switch (fileType) {
            case AUDIO:
                getRecordService().bindSeekBar(message.getMsgId(), holder.seekBar);
                holder.seekBar.setVisibility(View.VISIBLE);
                holder.cancelButton2.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.GONE);
                break;
            default:
                holder.seekBar.setVisibility(View.GONE);
                holder.cancelButton2.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.VISIBLE);
        }

        holder.dateText.setText(FileTypeUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false));
        holder.timeText.setText(AnimationUtils.getFileTypeLabel(fileType, message.getZangiFileInfo().getFileType()));

        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks on the bubble and the status image both go to the shared selection
                // logic with this row's position.
                boolean res = SelectedIthemsOnLongClickFunctionality(position, holder.rootView);

                return res;
            }
        };

        holder.bubbleLayout.setOnLongClickListener(listener);
        holder.playButton3.setOnLongClickListener(listener);

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode every click toggles this row's selection instead of running
                // its own action.
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    downloadFileMessage(message, holder.playButton3, fileType);
                }
            }
        });

        holder.playButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    // Path is FILES_DIR + name + "." + type; a name "report" with type "pdf" gives
                    // FILES_DIR + "report.pdf".
                    String filePath = FilePaths.FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    FileTypeUtils.openFile(filePath, mActivity);
                }
            }
        });

        holder.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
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
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                }
            }
        });

        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the user drags, the icon is switched to play; the seek is only applied
                // when the touch is released.
                holder.cancelButton2.setImageResource(R.drawable.vois_msg_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getRecordService().seekTo(message.getFilePath(), message.getMsgId(), seekBar);
            }
        });

        holder.cancelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectedMode()) {
                    SelectedIthemsOnClickFunctionality(position, holder.rootView);
                } else {
                    try {
                        String path = FilePaths.FILES_DIR + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                        // The icon is chosen from the playing state as it is before play() is
                        // called for this message.
                        if (getRecordService().isPlaying()) {
                            holder.cancelButton2.setImageResource(R.drawable.audio_file_msg_pause);
                        } else {
                            holder.cancelButton2.setImageResource(R.drawable.vois_msg_play);
                        }
                        getRecordService().play(path, message.getMsgId(), holder.seekBar);
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        });

        buildAvatarClickListener(holder.avatarView2, message);

        // Status -5 or lower shows the reload button and disables both controls. Otherwise the
        // pause icon appears only when this message is the one the player is currently playing.
        if (message.getMsgStatus() <= -5) {
            holder.avatarView.setVisibility(View.VISIBLE);
            setVoiceButtonState(holder.cancelButton2, false);
            setVoiceButtonState(holder.playButton3, false);
        } else {
            setVoiceButtonState(holder.playButton3, true);
            holder.avatarView.setVisibility(View.GONE);

            if (getRecordService().getCurrentMessageId().equals(message.getMsgId()) && getRecordService().getPlayState().equals(AudioPlayer.PlayState.IN_PLAY)) {
                holder.cancelButton2.setImageResource(R.drawable.audio_file_msg_pause);
            } else {
                holder.cancelButton2.setImageResource(R.drawable.vois_msg_play);
            }
        }

        // Reapplied on every bind, because a recycled row may still show the icon of another file
        // type.
        AnimationUtils.setFileIcon(holder.playButton3, fileType);

        // Highlights the current search key inside the name text.
        DimenUtils.highlightText(holder.durationText, message.getMsg(), getSearchKey(), TextView.BufferType.SPANNABLE);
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

        holder.playButton4 = (ImageView) convertView.findViewById(R.id.outgoing_file_status_image);
        holder.playButton2 = (ImageView) convertView.findViewById(R.id.play_button);
        holder.seekBar = (SeekBar) convertView.findViewById(R.id.player_seek_bar);
        holder.progressBar3 = (ProgressBar) convertView.findViewById(R.id.file_progress_bar);
        holder.sizeText2 = (TextView) convertView.findViewById(R.id.file_extension);

        holder.durationText = (TextView) convertView.findViewById(R.id.doc_file_name);
        holder.nameText = (TextView) convertView.findViewById(R.id.audio_file_name);

        AnimationUtils.setMarquee(holder.durationText);
        AnimationUtils.setMarquee(holder.nameText);

        holder.dateText = (TextView) convertView.findViewById(R.id.message_outgoing_date);

        holder.avatarView = (ImageView) convertView.findViewById(R.id.reload_button_outgoing);

        holder.bubbleLayout.getLayoutParams().width = maxBubbleWidth;
        return convertView;
    }

}
